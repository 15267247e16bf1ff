package dev.calbevel.aon;

/** The tokens an {@link AonCursor} yields. */
public enum AonToken {
  START_COMPOUND,
  START_LIST,
  KEY,
  VALUE,
  END_COMPOUND,
  END_LIST,
  END_DOCUMENT
}
