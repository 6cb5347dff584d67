package progress.message.resources;

/**
 * One entry of a resource bundle: the text itself together with the notes a translator
 * needs (the class that uses it, the longest length a translation may take, a comment, and
 * whether the text is to be translated at all).
 */
public class TranslatableString
{
    private final String m_text;
    private final String m_context;
    private final double m_maxLength;
    private final String m_comment;
    private final boolean m_translatable;

    /**
     * No argument is checked, so a null text makes getString and toString return null.
     */
    public TranslatableString(String text, String context, double maxLength, String comment, boolean translatable)
    {
        m_text = text;
        m_context = context;
        m_maxLength = maxLength;
        m_comment = comment;
        m_translatable = translatable;
    }

    /** the text of this entry */
    public String getString() { return m_text; }

    /** the class(es) that use this text */
    public String getContext() { return m_context; }

    /** the longest length a translation of this text may take */
    public double getMaxLength() { return m_maxLength; }

    /** a note for the translator */
    public String getComment() { return m_comment; }

    /** false if the text must be left as it is */
    public boolean isTranslatable() { return m_translatable; }

    /**
     * The bare text, so an entry prints like a plain string when used directly.
     */
    public String toString() { return m_text; }
}
