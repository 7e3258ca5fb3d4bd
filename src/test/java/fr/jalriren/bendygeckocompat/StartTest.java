/*
 * Runs the mod's start paths through Main and checks what they log: the Forge client start, Forge
 * on a dedicated server, and the Fabric start. A last test checks that the mixins were applied to
 * a model part's cubes. output captures both standard streams into one buffer and returns its
 * text. The test that changes the static FMLLoader.dist puts the client value back afterwards.
 */
package fr.jalriren.bendygeckocompat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.kosmx.bendylib.ModelPartAccessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.client.main.Main;
import net.minecraft.client.model.HumanoidModel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;

import org.junit.jupiter.api.Test;

class StartTest {
    /**
     * Unlike Runnable, this allows a lambda that throws checked exceptions, such as a call to
     * Main.main.
     */
    interface Start {
        void run() throws Exception;
    }

    /** What the start wrote to standard error (the mod's log) and standard output, together. */
    static String output(Start start) throws Exception {
        PrintStream err = System.err;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Both streams write into the same buffer, so the log and printed output come back
        // interleaved in one string. Autoflush makes each line reach the buffer before toString.
        System.setErr(new PrintStream(captured, true));
        System.setOut(new PrintStream(captured, true));
        try {
            start.run();
        } finally {
            // The finally restores the real streams even when the start throws, so later tests
            // print normally again.
            System.setErr(err);
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void forgeStartSetsUpTheClient() throws Exception {
        String log = output(() -> Main.main(new String[0]));
        assertTrue(log.contains("Initializing BendyGeckoCompat for Forge"), log);
        assertTrue(log.contains("Initializing BendyGeckoCompat (DEBUG=false)"), log);
        assertTrue(log.contains("o armor"), log);
    }

    @Test
    void forgeStartOnServerWarnsAndSkipsClientSetup() throws Exception {
        // A static field; the finally sets it back to CLIENT because the other tests start as a
        // client.
        FMLLoader.dist = Dist.DEDICATED_SERVER;
        try {
            String log = output(Main::startForge);
            assertTrue(log.contains("Loading a client-only mod on server-side"), log);
            // On the server the Forge client message must be absent, which shows client setup was
            // skipped.
            assertFalse(log.contains("for Forge"), log);
        } finally {
            FMLLoader.dist = Dist.CLIENT;
        }
    }

    @Test
    void fabricStartInitializesTheClient() throws Exception {
        String log = output(() -> Main.main(new String[]{"--fabric"}));
        assertTrue(log.contains("Initializing BendyGeckoCompat for Fabric"), log);
        assertFalse(log.contains("for Forge"), log);
    }

    @Test
    void mixinsAreWoven() {
        HumanoidModel<?> model = new HumanoidModel<>(HumanoidModel.createMesh(0));
        // The first cube of a fresh model's f_102811_ can only pass this check if the mixins have
        // added the mod's interface to it.
        assertInstanceOf(IBendableCuboidRenderer.class, ModelPartAccessor.getCuboids(model.f_102811_).get(0));
    }
}
