/**
 * Static helpers that print messages to standard output or standard error and print exception
 * stack traces.
 */
public final class Log
{
  public static final void print(String s)
  {
    System.out.println(s);
  }

  public static final void printError(String s)
  {
    System.err.println(s);
  }

  public static final void logException(Exception ex)
  {
    ex.printStackTrace();
  }

}
