/**
 * Abstract base giving subclasses a protected count that starts at zero.
 */
public abstract class Counter {

	protected int count = 0;
	
}
