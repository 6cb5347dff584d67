/*
 * Defines the node-type ids for the selector syntax tree, together with a display name for each
 * id. jjtNodeName is indexed by id, so each constant's value must equal the position of its name
 * in the array. For example, JJTSTRINGLITERAL is 22 and jjtNodeName[22] is "StringLiteral", which
 * StringLiteral.toString looks up through its id. Adding or reordering a node type means changing
 * both lists together. Fields declared in an interface are implicitly static and final.
 */
package progress.message.broker.parser;

public interface SelectorTreeConstants
{
  public int JJTMESSAGESELECTOR = 0;
  public int JJTVOID = 1;
  public int JJTORTERM = 2;
  public int JJTANDTERM = 3;
  public int JJTBOOLEANCOMPARISON = 4;
  public int JJTNOTUNARYEXPRESSION = 5;
  public int JJTBOOLEANIDENTIFIER = 6;
  public int JJTGENERICCOMPARISON = 7;
  public int JJTNUMERICCOMPARISON = 8;
  public int JJTSTRINGCOMPARISON = 9;
  public int JJTBETWEENPREDICATE = 10;
  public int JJTINPREDICATE = 11;
  public int JJTSTRINGIDENTIFIER = 12;
  public int JJTLIKEPREDICATE = 13;
  public int JJTNULLPREDICATE = 14;
  public int JJTADDTERM = 15;
  public int JJTSUBTRACTTERM = 16;
  public int JJTMULTIPYTERM = 17;
  public int JJTDIVIDETERM = 18;
  public int JJTNEGATIVEUNARYEXPRESSION = 19;
  public int JJTNUMERICIDENTIFIER = 20;
  public int JJTIDENTIFIER = 21;
  public int JJTSTRINGLITERAL = 22;
  public int JJTCHARACTERLITERAL = 23;
  public int JJTEXACTOCTNUMERICLITERAL = 24;
  public int JJTEXACTNUMERICLITERAL = 25;
  public int JJTEXACTHEXNUMERICLITERAL = 26;
  public int JJTAPPROXNUMERICLITERAL = 27;
  public int JJTBOOLEANLITERAL = 28;


  /**
   * Order is the contract: index i holds the name for the constant whose value is i. The comma
   * after the last element is legal Java.
   */
  public String[] jjtNodeName = {
    "MessageSelector",
    "void",
    "OrTerm",
    "AndTerm",
    "BooleanComparison",
    "NotUnaryExpression",
    "BooleanIdentifier",
    "GenericComparison",
    "NumericComparison",
    "StringComparison",
    "BetweenPredicate",
    "InPredicate",
    "StringIdentifier",
    "LikePredicate",
    "NullPredicate",
    "AddTerm",
    "SubtractTerm",
    "MultipyTerm",
    "DivideTerm",
    "NegativeUnaryExpression",
    "NumericIdentifier",
    "Identifier",
    "StringLiteral",
    "CharacterLiteral",
    "ExactOctNumericLiteral",
    "ExactNumericLiteral",
    "ExactHexNumericLiteral",
    "ApproxNumericLiteral",
    "BooleanLiteral",
  };
}
