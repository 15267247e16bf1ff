package dev.calbevel.aon;

/**
 * Thrown when a tag or transformer cannot be registered or resolved, or a value has no tag form.
 * Unchecked, so it passes through the registry's static block and through transformers.
 */
public class TagException extends RuntimeException {

  public TagException(String message) {
    super(message);
  }
}
