package dev.calbevel.aon;

import java.io.IOException;

/**
 * A value in an AON document. Each tag class is registered in {@link TagRegistry} under the id
 * that {@link #getId()} returns, and has one overload in {@link TagVisitor}.
 */
public interface Tag {

  /** The wire id of this tag's type, 0 to 127. */
  int getId();

  /** The payload; implementations narrow the type. */
  Object getValue();

  /** Dispatches to the {@link TagVisitor} overload for this tag's class. */
  void accept(TagVisitor visitor) throws IOException;
}
