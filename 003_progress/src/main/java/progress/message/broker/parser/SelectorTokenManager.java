package progress.message.broker.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Splits a selector string into tokens. Keywords are matched without regard to case,
 * identifiers keep their case. Throws TokenMgrError for text that is no token.
 */
public class SelectorTokenManager implements SelectorConstants {

    /**
     * Keys are upper case and identifiers are looked up upper-cased, so "and", "And" and "AND" are
     * all AND.
     */
    private static final HashMap s_keywords = new HashMap();

    static {
        s_keywords.put("OR", Integer.valueOf(OR));
        s_keywords.put("AND", Integer.valueOf(AND));
        s_keywords.put("NOT", Integer.valueOf(NOT));
        s_keywords.put("BETWEEN", Integer.valueOf(BETWEEN));
        s_keywords.put("IN", Integer.valueOf(IN));
        s_keywords.put("LIKE", Integer.valueOf(LIKE));
        s_keywords.put("ESCAPE", Integer.valueOf(ESCAPE));
        s_keywords.put("IS", Integer.valueOf(IS));
        s_keywords.put("NULL", Integer.valueOf(NULL));
        s_keywords.put("TRUE", Integer.valueOf(TRUE));
        s_keywords.put("FALSE", Integer.valueOf(FALSE));
    }

    private final String m_text;
    private int m_pos = 0;

    public SelectorTokenManager(Reader in) {
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[256];
        try {
            int n;
            // read returns -1 at end of input; buffering the whole text lets the lexer look ahead
            // freely.
            while ((n = in.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            // Thrown as an Error, so it passes through handlers that catch only ParseException.
            throw new TokenMgrError("Error reading the selector: " + e.getMessage());
        }
        m_text = sb.toString();
    }

    private char at(int i) {
        // Past the end this gives '\0', which matches no digit or operator, so lookahead needs no
        // bounds check.
        return (i < m_text.length()) ? m_text.charAt(i) : '\0';
    }

    private TokenMgrError lexicalError(String what) {
        // The column comes from m_pos, so m_pos must point at the offending character when this is
        // built.
        return new TokenMgrError("Lexical error at column " + (m_pos + 1) + ". " + what);
    }

    public Token getNextToken() {
        while (m_pos < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos))) {
            m_pos++;
        }
        int start = m_pos;
        if (start >= m_text.length()) {
            // Every call at end of input returns a fresh EOF token, so the parser may ask
            // repeatedly.
            return new Token(EOF, "<EOF>", start + 1);
        }
        char c = m_text.charAt(start);

        // Java identifier rules apply, so $ and _ may start a name and digits may follow.
        if (Character.isJavaIdentifierStart(c)) {
            do {
                m_pos++;
            } while (m_pos < m_text.length() && Character.isJavaIdentifierPart(m_text.charAt(m_pos)));
            String image = m_text.substring(start, m_pos);
            // Locale.ENGLISH keeps upper-casing independent of the default locale; under a Turkish
            // locale "in" would otherwise not become "IN".
            Integer kw = (Integer)s_keywords.get(image.toUpperCase(Locale.ENGLISH));
            return new Token((kw == null) ? IDENTIFIER : kw.intValue(), image, start + 1);
        }
        // ".5" is a number; a lone "." falls through to the switch and is rejected.
        if (Character.isDigit(c) || (c == '.' && Character.isDigit(at(start + 1)))) {
            return number(start);
        }
        if (c == '\'') {
            return string(start);
        }

        int kind;
        m_pos++;
        switch (c) {
            case '(': kind = LPAREN; break;
            case ')': kind = RPAREN; break;
            case ',': kind = COMMA; break;
            case '+': kind = PLUS; break;
            case '-': kind = MINUS; break;
            case '*': kind = STAR; break;
            case '/': kind = SLASH; break;
            case '=': kind = EQ; break;
            case '>':
                if (at(m_pos) == '=') { m_pos++; kind = GE; } else { kind = GT; }
                break;
            case '<':
                if (at(m_pos) == '=') { m_pos++; kind = LE; }
                else if (at(m_pos) == '>') { m_pos++; kind = NE; }
                else { kind = LT; }
                break;
            default:
                // Rewinds so the error column points at the bad character.
                m_pos = start;
                throw lexicalError("Encountered: \"" + c + "\"");
        }
        return new Token(kind, m_text.substring(start, m_pos), start + 1);
    }

    /**
     * Hex (0x1F), octal (017), decimal (17, 17L) and approximate (1.7, .5, 7., 1e3, 1.5f)
     * numbers.
     */
    private Token number(int start) {
        // In 0x1FL the L stays in the image; Selector.exact strips it.
        if (at(start) == '0' && (at(start + 1) == 'x' || at(start + 1) == 'X')) {
            m_pos = start + 2;
            while (Character.digit(at(m_pos), 16) >= 0) {
                m_pos++;
            }
            if (m_pos == start + 2) {
                throw lexicalError("Hexadecimal literal without digits");
            }
            if (at(m_pos) == 'l' || at(m_pos) == 'L') {
                m_pos++;
            }
            return new Token(HEX_LITERAL, m_text.substring(start, m_pos), start + 1);
        }

        boolean approx = false;
        // This loop is also entered for ".5", where it reads no digits.
        while (Character.isDigit(at(m_pos))) {
            m_pos++;
        }
        int digitsEnd = m_pos;
        if (at(m_pos) == '.') {
            approx = true;
            m_pos++;
            while (Character.isDigit(at(m_pos))) {
                m_pos++;
            }
        }
        if (at(m_pos) == 'e' || at(m_pos) == 'E') {
            approx = true;
            m_pos++;
            if (at(m_pos) == '+' || at(m_pos) == '-') {
                m_pos++;
            }
            if (!Character.isDigit(at(m_pos))) {
                throw lexicalError("Exponent without digits");
            }
            while (Character.isDigit(at(m_pos))) {
                m_pos++;
            }
        }
        char s = at(m_pos);
        if (s == 'f' || s == 'F' || s == 'd' || s == 'D') {
            approx = true;
            m_pos++;
        } else if (!approx && (s == 'l' || s == 'L')) {
            m_pos++;
        }
        int kind;
        if (approx) {
            kind = FLOATING_POINT_LITERAL;
        } else if (at(start) == '0' && digitsEnd - start > 1) {
            kind = OCTAL_LITERAL;
        } else {
            kind = DECIMAL_LITERAL;
        }
        return new Token(kind, m_text.substring(start, m_pos), start + 1);
    }

    /**
     * A literal in single quotes, where '' stands for one quote.
     */
    private Token string(int start) {
        StringBuffer sb = new StringBuffer();
        m_pos = start + 1;
        while (true) {
            if (m_pos >= m_text.length()) {
                // Rewinds so the column points at the opening quote.
                m_pos = start;
                throw lexicalError("Unterminated string literal");
            }
            char c = m_text.charAt(m_pos++);
            if (c == '\'') {
                // A quote followed by another quote stands for one literal quote: 'it''s' gives
                // it's.
                if (at(m_pos) != '\'') {
                    break;
                }
                m_pos++;
            }
            sb.append(c);
        }
        // A value of exactly one character, as in 'a' or '''', makes a CHARACTER_LITERAL, which
        // ESCAPE requires.
        return new Token((sb.length() == 1) ? CHARACTER_LITERAL : STRING_LITERAL,
                         sb.toString(), start + 1);
    }
}
