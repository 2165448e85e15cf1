/**
 * Plain holder of three int fields with no behaviour.
 */
public final class Triple {
  public int first;
  public int second;
  public int third;
}
