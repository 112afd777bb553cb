/**
 * Static game-wide state read and written directly: level, score, sound, music, vibration, debug
 * and pause flags, and maxSpeed starting at 25.
 */
public final class GameConfig {

    public static int currentLevel = 0;
    public static int score = 0;
    public static boolean soundEnabled = true;
    public static boolean debugMode = false;
    public static boolean musicEnabled = true;
    public static boolean vibrationEnabled = true;
    public static int maxSpeed = 25;
    public static boolean paused = false;

    GameConfig() {
    }
}
