package progress.message.broker.parser;

/**
 * A string literal of exactly one character ('x'); it is a string wherever it is used, and the
 * only literal that ESCAPE takes.
 */
public class CharacterLiteral extends StringLiteral {

    /**
     * Adds no members of its own beyond the constructors.
     */
    public CharacterLiteral(int id) {
        super(id);
    }

    public CharacterLiteral(Selector p, int id) {
        super(p, id);
    }
}
