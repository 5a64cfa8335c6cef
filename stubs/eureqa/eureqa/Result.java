/* Stand-in for the Eureqa API client (not available here): only what the search node calls. */
package eureqa;

/** What the last call on a connection answered. */
public class Result {
  private final String message;

  Result(String message) {
    this.message = message;
  }

  public String message() {
    return message;
  }

  public String getMessage_() {
    return message;
  }
}
