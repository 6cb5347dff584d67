package progress.message.broker.parser;

/**
 * One token of a selector string. kind is one of the SelectorConstants; image is the text as
 * written, except for string literals, where it is the value (quotes removed, '' made ').
 */
public class Token {

    /**
     * For EOF the image is "<EOF>" and the column is one past the end of the text.
     */
    public int kind;
    public String image;
    /** 1-based column of the token's first character. */
    public int beginColumn;

    public Token(int kind, String image, int beginColumn) {
        this.kind = kind;
        this.image = image;
        this.beginColumn = beginColumn;
    }

    public String toString() {
        return image;
    }
}
