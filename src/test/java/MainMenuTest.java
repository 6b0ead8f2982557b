import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void rightSkipsContinueWithNoSavedGameAndTheSoftKeyChooses()
    {
        Play.start();
        Play.await(2);
        Play.press(Play.RIGHT);
        Play.press(Play.LEFT_SOFT);
        // Best Scorers, not the difficulty screen that "ContInue Game" opens with no saved game
        Play.await(7);
    }
}
