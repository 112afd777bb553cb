/**
 * A trigger area read from a map; the game's maps hand it to the visitor without data.
 */
public class MapTrigger {
}
