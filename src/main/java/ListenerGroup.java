/*
 * Keeps an ordered Vector of Command objects and forwards an Actor, an Actor pair or an int to
 * each of them in insertion order. checkAll() reports whether every command's check() passes.
 */
import java.util.Vector;

public class ListenerGroup
{
  private Vector listeners = new Vector();

  public boolean checkAll()
  {
    // Starts true, so an empty group passes; the loop stops at the first false, and later commands
    // are not checked.
    boolean allDone = true;
    int count = this.listeners.size();
    for (int i = 0; i < count; i++)
    {
      allDone &= ((Command)this.listeners.elementAt(i)).check();
      if (!allDone)
        break;
    }
    return allDone;
  }

  public void add(Command argCommand)
  {
    this.listeners.addElement(argCommand);
  }

  public void clear()
  {
    this.listeners.removeAllElements();
  }

  public Vector getListeners()
  {
    return this.listeners;
  }

  public void dispatch(Actor argActor)
  {
    // The size is read once, so commands added during dispatch are not called in this pass.
    int count = this.listeners.size();
    for (int i = 0; i < count; i++)
      ((Command)this.listeners.elementAt(i)).apply(argActor);
  }

  public void dispatchPair(Actor argSource, Actor argTarget)
  {
    int count = this.listeners.size();
    for (int i = 0; i < count; i++)
      ((Command)this.listeners.elementAt(i)).applyPair(argSource, argTarget);
  }

  public void dispatchInt(int value)
  {
    int count = this.listeners.size();
    for (int i = 0; i < count; i++)
      ((Command)this.listeners.elementAt(i)).apply(value);
  }
}
