package progress.message.broker.parser;

/**
 * Token kinds of the selector language. The comparison operators keep the kinds 21 to 26 that the
 * comparison nodes test.
 */
public interface SelectorConstants
{
  int EOF = 0;
  int OR = 1;
  int AND = 2;
  int NOT = 3;
  int BETWEEN = 4;
  int IN = 5;
  int LIKE = 6;
  int ESCAPE = 7;
  int IS = 8;
  int NULL = 9;
  int TRUE = 10;
  int FALSE = 11;
  int IDENTIFIER = 12;
  int STRING_LITERAL = 13;
  /** A string literal of exactly one character, as ESCAPE needs. */
  int CHARACTER_LITERAL = 14;
  int DECIMAL_LITERAL = 15;
  int OCTAL_LITERAL = 16;
  int HEX_LITERAL = 17;
  int FLOATING_POINT_LITERAL = 18;
  int LPAREN = 19;
  int RPAREN = 20;
  /**
   * EQ to LE must stay one unbroken run, because Selector.predicate tests kind >= EQ && kind <=
   * LE.
   */
  int EQ = 21;
  int NE = 22;
  int GT = 23;
  int GE = 24;
  int LT = 25;
  int LE = 26;
  int PLUS = 27;
  int MINUS = 28;
  int STAR = 29;
  int SLASH = 30;
  int COMMA = 31;
}
