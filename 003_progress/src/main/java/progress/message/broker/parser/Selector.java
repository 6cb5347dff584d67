package progress.message.broker.parser;

import java.io.Reader;
import java.math.BigInteger;

/**
 * The message-selector parser: new Selector(reader).MessageSelector() reads the whole selector
 * and returns its tree. Recursive descent over the grammar
 *
 *   selector    := [ or ] EOF
 *   or          := and { OR and }
 *   and         := not { AND not }
 *   not         := NOT not | predicate
 *   predicate   := sum [ compare-op sum | IS [NOT] NULL
 *                       | [NOT] BETWEEN sum AND sum
 *                       | [NOT] IN ( string { , string } )
 *                       | [NOT] LIKE string [ ESCAPE character ] ]
 *   sum         := product { (+|-) product }
 *   product     := unary { (*|/) unary }
 *   unary       := - unary | + unary | primary
 *   primary     := ( or ) | identifier | literal
 *
 * Each expression gets a type while parsing (boolean, numeric, string, or not yet known for an
 * identifier). Where an identifier is used as one type it is wrapped in a Boolean-, Numeric- or
 * StringIdentifier node that checks the value's type at evaluation; two identifiers compared
 * with = or <> become a GenericComparison that decides at evaluation. Known types that do not
 * fit raise ParseException.
 */
public class Selector implements SelectorConstants, SelectorTreeConstants {

    /**
     * The type codes index TYPE_NAMES; UNKNOWN has no name because as() reports only known types.
     */
    private static final int BOOLEAN = 0;
    private static final int NUMERIC = 1;
    private static final int STRING = 2;
    private static final int UNKNOWN = 3;
    private static final String[] TYPE_NAMES = { "a boolean", "a numeric", "a string" };

    /** A parsed expression and its type. */
    private static final class Expr {
        final SimpleNode node;
        final int type;

        Expr(SimpleNode node, int type) {
            this.node = node;
            this.type = type;
        }
    }

    /**
     * The reader is read only when MessageSelector() runs, not in the constructor.
     */
    private final Reader m_in;
    private SelectorTokenManager m_tokens;
    /** The next token, not yet consumed. */
    private Token m_token;

    public Selector(Reader in) {
        m_in = in;
    }

    public MessageSelector MessageSelector() throws ParseException {
        // The whole reader is read at once; from here on m_token always holds one token of
        // lookahead.
        m_tokens = new SelectorTokenManager(m_in);
        m_token = m_tokens.getNextToken();
        MessageSelector ms = new MessageSelector(this, JJTMESSAGESELECTOR);
        if (m_token.kind != EOF) {
            // The whole selector must be boolean: a bare identifier gets a BooleanIdentifier,
            // while "1 + 2" raises a type mismatch.
            ms.jjtAddChild(as(or(), BOOLEAN), 0);
            // Anything left over, as in "a = 1 b", is rejected rather than ignored.
            if (m_token.kind != EOF) {
                throw error("the end of the selector");
            }
        }
        return ms;
    }

    private void next() {
        m_token = m_tokens.getNextToken();
    }

    private boolean accept(int kind) {
        if (m_token.kind != kind) {
            return false;
        }
        next();
        return true;
    }

    private void expect(int kind, String what) throws ParseException {
        if (!accept(kind)) {
            throw error(what);
        }
    }

    private ParseException error(String expected) {
        // beginColumn is 1-based; at the end of input the token is "<EOF>", one column past the
        // last character.
        return new ParseException("Encountered \"" + m_token.image + "\" at column "
                                  + m_token.beginColumn + ". Was expecting " + expected + ".");
    }

    /**
     * The node of e as the given type, wrapping an identifier in the node that checks its value.
     */
    private SimpleNode as(Expr e, int type) throws ParseException {
        // type is never UNKNOWN here, so only identifiers and parenthesised identifiers reach the
        // wrapping below.
        if (e.type == type) {
            return e.node;
        }
        if (e.type != UNKNOWN) {
            // The current token is already past e, hence "before column".
            throw new ParseException("Type mismatch before column " + m_token.beginColumn + ": "
                                     + TYPE_NAMES[e.type] + " expression where "
                                     + TYPE_NAMES[type] + " expression is needed.");
        }
        SimpleNode n;
        if (type == BOOLEAN) {
            n = new BooleanIdentifier(this, JJTBOOLEANIDENTIFIER);
        } else if (type == NUMERIC) {
            n = new NumericIdentifier(this, JJTNUMERICIDENTIFIER);
        } else {
            n = new StringIdentifier(this, JJTSTRINGIDENTIFIER);
        }
        n.jjtAddChild(e.node, 0);
        return n;
    }

    private static SimpleNode binary(SimpleNode n, SimpleNode lhs, SimpleNode rhs) {
        n.jjtAddChild(lhs, 0);
        n.jjtAddChild(rhs, 1);
        return n;
    }

    private Expr or() throws ParseException {
        Expr lhs = and();
        // The loops make OR and AND left-associative; AND binds tighter because or() calls and().
        while (accept(OR)) {
            Expr rhs = and();
            lhs = new Expr(binary(new OrTerm(this, JJTORTERM), as(lhs, BOOLEAN), as(rhs, BOOLEAN)),
                           BOOLEAN);
        }
        return lhs;
    }

    private Expr and() throws ParseException {
        Expr lhs = not();
        while (accept(AND)) {
            Expr rhs = not();
            lhs = new Expr(binary(new AndTerm(this, JJTANDTERM), as(lhs, BOOLEAN), as(rhs, BOOLEAN)),
                           BOOLEAN);
        }
        return lhs;
    }

    private Expr not() throws ParseException {
        // NOT NOT a nests two nodes; NOT binds looser than comparisons, so NOT a = 1 negates the
        // comparison.
        if (accept(NOT)) {
            Expr e = not();
            SimpleNode n = new NotUnaryExpression(this, JJTNOTUNARYEXPRESSION);
            n.jjtAddChild(as(e, BOOLEAN), 0);
            return new Expr(n, BOOLEAN);
        }
        return predicate();
    }

    private Expr predicate() throws ParseException {
        Expr lhs = sum();
        int kind = m_token.kind;

        // Relies on EQ to LE being the unbroken run of kinds 21 to 26.
        if (kind >= EQ && kind <= LE) {
            Token op = m_token;
            next();
            return comparison(op, lhs, sum());
        }
        if (accept(IS)) {
            NullPredicate n = new NullPredicate(this, JJTNULLPREDICATE);
            n.not = accept(NOT);
            expect(NULL, "NULL");
            // Any type may be tested for null, so the operand is not wrapped.
            n.jjtAddChild(lhs.node, 0);
            return new Expr(n, BOOLEAN);
        }

        // Here NOT is only the infix form of BETWEEN, IN and LIKE; a prefix NOT was already taken
        // by not().
        boolean not = accept(NOT);
        if (accept(BETWEEN)) {
            // sum() stops at AND, so the AND of BETWEEN is never read as a logical AND.
            Expr low = sum();
            expect(AND, "AND");
            Expr high = sum();
            BetweenPredicate n = new BetweenPredicate(this, JJTBETWEENPREDICATE);
            n.not = not;
            n.jjtAddChild(as(lhs, NUMERIC), 0);
            n.jjtAddChild(as(low, NUMERIC), 1);
            n.jjtAddChild(as(high, NUMERIC), 2);
            return new Expr(n, BOOLEAN);
        }
        if (accept(IN)) {
            InPredicate n = new InPredicate(this, JJTINPREDICATE);
            n.not = not;
            n.jjtAddChild(as(lhs, STRING), 0);
            expect(LPAREN, "\"(\"");
            // The list takes at least one entry, and every entry must be a string literal, not an
            // identifier or number.
            do {
                // Passing the current child count appends, so entries start at index 1, after the
                // tested value.
                n.jjtAddChild(stringLiteral("a string literal"), n.jjtGetNumChildren());
            } while (accept(COMMA));
            expect(RPAREN, "\",\" or \")\"");
            return new Expr(n, BOOLEAN);
        }
        if (accept(LIKE)) {
            LikePredicate n = new LikePredicate(this, JJTLIKEPREDICATE);
            n.not = not;
            n.jjtAddChild(as(lhs, STRING), 0);
            String pattern = stringLiteral("a string literal").value;
            Character escape = null;
            if (accept(ESCAPE)) {
                // Only a one-character literal is accepted: ESCAPE '!' passes, ESCAPE 'ab' fails.
                if (m_token.kind != CHARACTER_LITERAL) {
                    throw error("a string literal of one character");
                }
                escape = Character.valueOf(m_token.image.charAt(0));
                next();
            }
            n.setPattern(pattern, escape);
            return new Expr(n, BOOLEAN);
        }
        // A lone NOT, as in "a NOT = 1", fails here.
        if (not) {
            throw error("BETWEEN, IN or LIKE");
        }
        return lhs;
    }

    /**
     * Numbers take all six operators; strings and booleans only = and <>. Two identifiers are
     * compared as numbers under an ordering operator, and by their values' types otherwise.
     */
    private Expr comparison(Token op, Expr lhs, Expr rhs) throws ParseException {
        boolean equality = (op.kind == EQ || op.kind == NE);
        // The known side decides: in "a = 'x'" the identifier a becomes a StringIdentifier.
        int type = (lhs.type != UNKNOWN) ? lhs.type : rhs.type;

        // Two identifiers under = or <> can only be typed from their values at evaluation.
        if (type == UNKNOWN && equality) {
            GenericComparison n = new GenericComparison(this, JJTGENERICCOMPARISON);
            n.operator = op;
            return new Expr(binary(n, lhs.node, rhs.node), BOOLEAN);
        }
        // Under an ordering operator unknown sides are taken as numbers, so "a < b" wraps both in
        // NumericIdentifier; "1 = 'x'" fails in as() with a type mismatch.
        if (type == UNKNOWN || type == NUMERIC) {
            NumericComparison n = new NumericComparison(this, JJTNUMERICCOMPARISON);
            n.operator = op;
            return new Expr(binary(n, as(lhs, NUMERIC), as(rhs, NUMERIC)), BOOLEAN);
        }
        // type is string or boolean here, so "'a' < 'b'" fails.
        if (!equality) {
            throw new ParseException("Operator \"" + op.image + "\" at column " + op.beginColumn
                                     + " compares only numbers.");
        }
        if (type == STRING) {
            StringComparison n = new StringComparison(this, JJTSTRINGCOMPARISON);
            n.operator = op;
            return new Expr(binary(n, as(lhs, STRING), as(rhs, STRING)), BOOLEAN);
        }
        BooleanComparison n = new BooleanComparison(this, JJTBOOLEANCOMPARISON);
        n.operator = op;
        return new Expr(binary(n, as(lhs, BOOLEAN), as(rhs, BOOLEAN)), BOOLEAN);
    }

    private Expr sum() throws ParseException {
        Expr lhs = product();
        // Left-associative: "10 - 3 - 2" is (10 - 3) - 2 = 5; product() binds tighter.
        while (m_token.kind == PLUS || m_token.kind == MINUS) {
            SimpleNode n = (m_token.kind == PLUS) ? (SimpleNode)new AddTerm(this, JJTADDTERM)
                                                  : new SubtractTerm(this, JJTSUBTRACTTERM);
            next();
            Expr rhs = product();
            lhs = new Expr(binary(n, as(lhs, NUMERIC), as(rhs, NUMERIC)), NUMERIC);
        }
        return lhs;
    }

    private Expr product() throws ParseException {
        Expr lhs = unary();
        // "2 * 3 / 4" is (2 * 3) / 4.
        while (m_token.kind == STAR || m_token.kind == SLASH) {
            SimpleNode n = (m_token.kind == STAR) ? (SimpleNode)new MultipyTerm(this, JJTMULTIPYTERM)
                                                  : new DivideTerm(this, JJTDIVIDETERM);
            next();
            Expr rhs = unary();
            lhs = new Expr(binary(n, as(lhs, NUMERIC), as(rhs, NUMERIC)), NUMERIC);
        }
        return lhs;
    }

    private Expr unary() throws ParseException {
        if (accept(MINUS)) {
            Expr e = unary();
            SimpleNode n = new NegativeUnaryExpression(this, JJTNEGATIVEUNARYEXPRESSION);
            n.jjtAddChild(as(e, NUMERIC), 0);
            return new Expr(n, NUMERIC);
        }
        if (accept(PLUS)) {
            // Unary plus adds no node; it only forces its operand to be numeric.
            return new Expr(as(unary(), NUMERIC), NUMERIC);
        }
        return primary();
    }

    private Expr primary() throws ParseException {
        Token t = m_token;
        switch (t.kind) {
            case LPAREN: {
                next();
                // Parentheses leave the inner node and type as they are, so "(a)" stays unknown.
                Expr e = or();
                expect(RPAREN, "\")\"");
                return e;
            }
            case IDENTIFIER: {
                Identifier n = new Identifier(this, JJTIDENTIFIER);
                n.name = t.image;
                next();
                return new Expr(n, UNKNOWN);
            }
            case STRING_LITERAL:
            case CHARACTER_LITERAL:
                // A one-character literal is still of string type.
                return new Expr(stringLiteral(null), STRING);
            case DECIMAL_LITERAL: {
                ExactNumericLiteral n = new ExactNumericLiteral(this, JJTEXACTNUMERICLITERAL);
                n.value = exact(t.image, 10);
                next();
                return new Expr(n, NUMERIC);
            }
            case OCTAL_LITERAL: {
                ExactOctNumericLiteral n = new ExactOctNumericLiteral(this, JJTEXACTOCTNUMERICLITERAL);
                // Drops the leading 0, so 017 is parsed as "17" in base 8, which is 15.
                n.value = exact(t.image.substring(1), 8);
                next();
                return new Expr(n, NUMERIC);
            }
            case HEX_LITERAL: {
                ExactHexNumericLiteral n = new ExactHexNumericLiteral(this, JJTEXACTHEXNUMERICLITERAL);
                // Drops 0x or 0X, so 0x1F is parsed as "1F" in base 16, which is 31.
                n.value = exact(t.image.substring(2), 16);
                next();
                return new Expr(n, NUMERIC);
            }
            case FLOATING_POINT_LITERAL: {
                ApproxNumericLiteral n = new ApproxNumericLiteral(this, JJTAPPROXNUMERICLITERAL);
                // Double.valueOf takes the f/F/d/D suffix as Java writes it.
                n.value = Double.valueOf(t.image);
                next();
                return new Expr(n, NUMERIC);
            }
            case TRUE:
            case FALSE: {
                BooleanLiteral n = new BooleanLiteral(this, JJTBOOLEANLITERAL);
                n.value = Boolean.valueOf(t.kind == TRUE);
                next();
                return new Expr(n, BOOLEAN);
            }
            default:
                throw error("an identifier, a literal or \"(\"");
        }
    }

    /**
     * The current token as a StringLiteral (or CharacterLiteral for one character); expected
     * names what else is reported when it is none.
     */
    private StringLiteral stringLiteral(String expected) throws ParseException {
        StringLiteral n;
        if (m_token.kind == CHARACTER_LITERAL) {
            n = new CharacterLiteral(this, JJTCHARACTERLITERAL);
        } else if (m_token.kind == STRING_LITERAL) {
            n = new StringLiteral(this, JJTSTRINGLITERAL);
        } else {
            throw error(expected);
        }
        n.value = m_token.image;
        next();
        return n;
    }

    /**
     * An exact literal as Long, or as BigInteger when it does not fit in a long.
     */
    private Number exact(String digits, int radix) throws ParseException {
        // The lexer always leaves at least one digit, so digits is never empty here.
        char last = digits.charAt(digits.length() - 1);
        if (last == 'l' || last == 'L') {
            digits = digits.substring(0, digits.length() - 1);
        }
        try {
            // 9223372036854775807 is still a Long; 9223372036854775808 falls through to
            // BigInteger.
            return Long.valueOf(digits, radix);
        } catch (NumberFormatException e) {
            try {
                return new BigInteger(digits, radix);
            } catch (NumberFormatException e2) {
                // Reached for an octal literal holding 8 or 9, such as 09.
                throw error("a number in base " + radix);
            }
        }
    }
}
