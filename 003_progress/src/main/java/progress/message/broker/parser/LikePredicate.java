package progress.message.broker.parser;

import java.util.regex.Pattern;

import progress.message.msg.IMgram;

/**
 * s [NOT] LIKE 'pattern' [ESCAPE 'c']: in the pattern _ stands for any one character and % for
 * any sequence, the escape character makes the character after it literal. Null when the tested
 * value is null.
 */
public class LikePredicate extends SimpleNode {

    boolean not = false;
    String like = null;
    Pattern pattern = null;

    public LikePredicate(int id) {
        super(id);
    }

    public LikePredicate(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + (not ? " : NOT LIKE '" : " : LIKE '")
               + like + "'";
    }

    /**
     * Turns the LIKE pattern into a regular expression matched against the whole string.
     */
    void setPattern(String like, Character escape) throws ParseException {
        // For example, 'a_c%' with no escape becomes quote("a") + "." + quote("c") + ".*".
        StringBuffer re = new StringBuffer();
        StringBuffer literal = new StringBuffer();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            // The escape check comes before the wildcard check. With escape '%', the pattern '%%'
            // means one literal '%'.
            if ((escape != null) && (c == escape.charValue())) {
                // A trailing escape character has nothing to escape, so the pattern is rejected.
                if (++i == like.length()) {
                    throw new ParseException("LIKE pattern '" + like
                                             + "' ends with its escape character");
                }
                literal.append(like.charAt(i));
            } else if ((c == '%') || (c == '_')) {
                if (literal.length() > 0) {
                    // Quoting makes regex characters in the text, such as '.', '*' or '(', match
                    // themselves.
                    re.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                re.append((c == '%') ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            re.append(Pattern.quote(literal.toString()));
        }
        // Both fields are set only after the loop, so a rejected pattern leaves them unchanged.
        this.like = like;
        // DOTALL lets _ and % also match line terminators.
        pattern = Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    public Object eval(IMgram m) throws EvalException {

        Object value = ((SimpleNode)children[0]).eval(m);

        if (value == null) {
            return null;
        }

        // matches() requires the whole string to fit the pattern, not just a part of it.
        return Boolean.valueOf(pattern.matcher((String)value).matches() != not);
    }
}
