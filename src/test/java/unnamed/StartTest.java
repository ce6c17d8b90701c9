package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startGoesThroughTheTrialFormAndTheSoundQuestionToTheMainMenu() throws Exception {
        Driver.start();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(1);
        System.out.println("at screen 1");
        Driver.press(Driver.LEFT_SOFT);
        for (int i = 0; i < 100; i++) { Driver.frame(); if (i % 10 == 0) System.out.println("state " + DCWall.currentState + " pending " + Driver.get(DCWall.class, "pendingState") + " screen " + DCWall.currentScreen + " ticks " + Driver.get(DCWall.class, "loadTicks") + " fee " + GameMain.stage + GameMain.vibrationEnabled + GameMain.isPausedFlag+GameMain.mode1Paused); Thread.sleep(50);}
        assertEquals(3, AppResources.getSoundLevel());
    }
}
