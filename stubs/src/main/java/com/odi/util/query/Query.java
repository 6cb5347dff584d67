// Stand-in for the object-store engine's query Query (outside code we do not have).
package com.odi.util.query;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import com.odi.ObjectStore;
import com.odi.ObjectStoreException;

/**
 * A query over the elements of a collection: a boolean expression in Java syntax, evaluated on
 * each element. It may call the element class's methods (with or without arguments), use the free
 * variables declared for it and literals, compare with == != &lt; &lt;= &gt; &gt;=, and combine
 * with &amp;&amp; || ! and parentheses, e.g.
 * <pre>  getFromRemoteBroker() &amp;&amp; getMessageId() &gt; parm_Rmid &amp;&amp; !isExpired (parm_exp)</pre>
 * The string is parsed once, when the query is made; iterator() gives the elements that satisfy
 * it for the given variable values, in the collection's order.
 */
public class Query
{
    private final Class m_elementClass;
    private final String m_text;
    private final FreeVariables m_vars;
    private final Node m_root;
    private final ConcurrentHashMap m_methods = new ConcurrentHashMap(); // "Class#name/argc" -> Method

    public Query(Class elementClass, String query, FreeVariables vars)
    {
        m_elementClass = elementClass;
        m_text = query;
        m_vars = vars != null ? vars : new FreeVariables();
        Parser p = new Parser(query);
        m_root = p.parseExpression();
        if (p.peek() != null)
            throw new ObjectStoreException("Unexpected '" + p.peek() + "' in query: " + query);
    }

    /**
     * Lets the query use a collection's indexes. This query scans the collection instead, which
     * gives the same elements, so nothing needs preparing.
     */
    public void optimize(Map indexes)
    {
    }

    /**
     * The elements of coll that satisfy the query with the given values of its free variables.
     */
    public Iterator iterator(Collection coll, FreeVariableBindings bindings)
    {
        final Iterator it = coll.iterator();
        final Map values = bindings != null ? bindings.m_values : new java.util.HashMap();
        for (Iterator n = m_vars.m_types.keySet().iterator(); n.hasNext();) {
            Object name = n.next();
            if (!values.containsKey(name) && m_root.uses(name))
                throw new ObjectStoreException("No value bound for " + name + " in query: " + m_text);
        }
        return new Iterator() {
            private Object m_next;
            private boolean m_ready;

            public boolean hasNext()
            {
                while (!m_ready && it.hasNext()) {
                    Object o = it.next();
                    if (o == null || ObjectStore.isDestroyed(o))
                        continue;
                    if (Boolean.TRUE.equals(m_root.eval(o, values))) {
                        m_next = o;
                        m_ready = true;
                    }
                }
                return m_ready;
            }

            public Object next()
            {
                if (!hasNext())
                    throw new NoSuchElementException();
                m_ready = false;
                Object o = m_next;
                m_next = null;
                return o;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    public String toString()
    {
        return "Query(" + m_text + ")";
    }

    // =================================================================== expression tree

    private abstract static class Node
    {
        abstract Object eval(Object element, Map vars);

        boolean uses(Object var)
        {
            return false;
        }
    }

    private static final class Literal extends Node
    {
        final Object m_value;

        Literal(Object v)
        {
            m_value = v;
        }

        Object eval(Object element, Map vars)
        {
            return m_value;
        }
    }

    private static final class Var extends Node
    {
        final String m_name;

        Var(String name)
        {
            m_name = name;
        }

        Object eval(Object element, Map vars)
        {
            return vars.get(m_name);
        }

        boolean uses(Object var)
        {
            return m_name.equals(var);
        }
    }

    private final class Call extends Node
    {
        final String m_name;
        final Node[] m_args;

        Call(String name, Node[] args)
        {
            m_name = name;
            m_args = args;
        }

        Object eval(Object element, Map vars)
        {
            Object[] args = new Object[m_args.length];
            for (int i = 0; i < args.length; i++)
                args[i] = m_args[i].eval(element, vars);
            Method m = method(element.getClass(), m_name, args.length);
            Class[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++)
                args[i] = convert(args[i], types[i]);
            try {
                return m.invoke(element, args);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                if (t instanceof RuntimeException)
                    throw (RuntimeException) t;
                throw new ObjectStoreException("Query method " + m_name + " failed: " + t, t);
            } catch (IllegalAccessException e) {
                throw new ObjectStoreException("Query method " + m_name + " cannot be called: " + e, e);
            }
        }

        boolean uses(Object var)
        {
            for (int i = 0; i < m_args.length; i++)
                if (m_args[i].uses(var))
                    return true;
            return false;
        }
    }

    private static final class Not extends Node
    {
        final Node m_operand;

        Not(Node n)
        {
            m_operand = n;
        }

        Object eval(Object element, Map vars)
        {
            return Boolean.valueOf(!truth(m_operand.eval(element, vars)));
        }

        boolean uses(Object var)
        {
            return m_operand.uses(var);
        }
    }

    private static final class Logical extends Node
    {
        final boolean m_and;
        final Node m_left, m_right;

        Logical(boolean and, Node l, Node r)
        {
            m_and = and;
            m_left = l;
            m_right = r;
        }

        Object eval(Object element, Map vars)
        {
            boolean l = truth(m_left.eval(element, vars));
            if (m_and ? !l : l)
                return Boolean.valueOf(l);
            return Boolean.valueOf(truth(m_right.eval(element, vars)));
        }

        boolean uses(Object var)
        {
            return m_left.uses(var) || m_right.uses(var);
        }
    }

    private static final class Compare extends Node
    {
        final String m_op;
        final Node m_left, m_right;

        Compare(String op, Node l, Node r)
        {
            m_op = op;
            m_left = l;
            m_right = r;
        }

        Object eval(Object element, Map vars)
        {
            Object a = m_left.eval(element, vars);
            Object b = m_right.eval(element, vars);
            if (m_op.equals("==") || m_op.equals("!=")) {
                boolean eq;
                if (a == null || b == null)
                    eq = a == b;
                else if (a instanceof Number && b instanceof Number)
                    eq = compareNumbers((Number) a, (Number) b) == 0;
                else
                    eq = a.equals(b);
                return Boolean.valueOf(m_op.equals("==") ? eq : !eq);
            }
            if (a == null || b == null)
                return Boolean.FALSE;
            int c;
            if (a instanceof Number && b instanceof Number)
                c = compareNumbers((Number) a, (Number) b);
            else if (a instanceof Character && b instanceof Character)
                c = ((Character) a).compareTo((Character) b);
            else if (a instanceof Comparable && a.getClass() == b.getClass())
                c = ((Comparable) a).compareTo(b);
            else
                throw new ObjectStoreException("Cannot compare " + a.getClass().getName() + " with "
                                               + b.getClass().getName());
            if (m_op.equals("<")) return Boolean.valueOf(c < 0);
            if (m_op.equals("<=")) return Boolean.valueOf(c <= 0);
            if (m_op.equals(">")) return Boolean.valueOf(c > 0);
            return Boolean.valueOf(c >= 0);
        }

        boolean uses(Object var)
        {
            return m_left.uses(var) || m_right.uses(var);
        }
    }

    private static boolean truth(Object v)
    {
        if (!(v instanceof Boolean))
            throw new ObjectStoreException("Query term is not boolean: " + v);
        return ((Boolean) v).booleanValue();
    }

    private static int compareNumbers(Number a, Number b)
    {
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
            return Double.compare(a.doubleValue(), b.doubleValue());
        long x = a.longValue();
        long y = b.longValue();
        return x < y ? -1 : (x == y ? 0 : 1);
    }

    private static Object convert(Object v, Class type)
    {
        if (v == null || !(v instanceof Number))
            return v;
        Number n = (Number) v;
        if (type == long.class || type == Long.class) return Long.valueOf(n.longValue());
        if (type == int.class || type == Integer.class) return Integer.valueOf(n.intValue());
        if (type == short.class || type == Short.class) return Short.valueOf(n.shortValue());
        if (type == byte.class || type == Byte.class) return Byte.valueOf(n.byteValue());
        if (type == double.class || type == Double.class) return Double.valueOf(n.doubleValue());
        if (type == float.class || type == Float.class) return Float.valueOf(n.floatValue());
        return v;
    }

    /** A public method of the element class (or else of the element's own class). */
    private Method method(Class runtime, String name, int argc)
    {
        String key = runtime.getName() + "#" + name + "/" + argc;
        Method m = (Method) m_methods.get(key);
        if (m != null)
            return m;
        m = find(m_elementClass, name, argc);
        if (m == null || !m.getDeclaringClass().isAssignableFrom(runtime))
            m = find(runtime, name, argc);
        if (m == null)
            throw new ObjectStoreException("No method " + name + " with " + argc + " argument(s) on "
                                           + runtime.getName() + " for query: " + m_text);
        m.setAccessible(true);
        m_methods.put(key, m);
        return m;
    }

    private static Method find(Class c, String name, int argc)
    {
        if (c == null)
            return null;
        Method[] ms = c.getMethods();
        for (int i = 0; i < ms.length; i++)
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == argc)
                return ms[i];
        return null;
    }

    // =================================================================== parser

    private final class Parser
    {
        private final List m_tokens = new ArrayList(); // String or Literal
        private int m_pos;

        Parser(String text)
        {
            tokenize(text);
        }

        private void tokenize(String s)
        {
            int i = 0, n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isJavaIdentifierStart(c)) {
                    int j = i + 1;
                    while (j < n && Character.isJavaIdentifierPart(s.charAt(j)))
                        j++;
                    m_tokens.add(s.substring(i, j));
                    i = j;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    boolean real = false;
                    while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        if (s.charAt(j) == '.')
                            real = true;
                        j++;
                    }
                    String num = s.substring(i, j);
                    if (j < n && "lLdDfF".indexOf(s.charAt(j)) >= 0) {
                        real |= "dDfF".indexOf(s.charAt(j)) >= 0;
                        j++;
                    }
                    m_tokens.add(new Literal(real ? (Object) Double.valueOf(num) : (Object) Long.valueOf(num)));
                    i = j;
                } else if (c == '"' || c == '\'') {
                    StringBuilder b = new StringBuilder();
                    int j = i + 1;
                    while (j < n && s.charAt(j) != c) {
                        char d = s.charAt(j);
                        if (d == '\\' && j + 1 < n) {
                            d = s.charAt(++j);
                            d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d;
                        }
                        b.append(d);
                        j++;
                    }
                    if (j >= n)
                        throw new ObjectStoreException("Unterminated literal in query: " + s);
                    m_tokens.add(new Literal(c == '"' || b.length() != 1 ? (Object) b.toString()
                                                                         : (Object) Character.valueOf(b.charAt(0))));
                    i = j + 1;
                } else {
                    String two = i + 1 < n ? s.substring(i, i + 2) : "";
                    if (two.equals("&&") || two.equals("||") || two.equals("==") || two.equals("!=")
                        || two.equals("<=") || two.equals(">=")) {
                        m_tokens.add(two);
                        i += 2;
                    } else if ("()!<>,".indexOf(c) >= 0) {
                        m_tokens.add(String.valueOf(c));
                        i++;
                    } else {
                        throw new ObjectStoreException("Unexpected '" + c + "' in query: " + s);
                    }
                }
            }
        }

        Object peek()
        {
            return m_pos < m_tokens.size() ? m_tokens.get(m_pos) : null;
        }

        private boolean accept(String t)
        {
            if (t.equals(peek())) {
                m_pos++;
                return true;
            }
            return false;
        }

        private void expect(String t)
        {
            if (!accept(t))
                throw new ObjectStoreException("Expected '" + t + "' in query: " + m_text);
        }

        Node parseExpression()
        {
            Node n = parseAnd();
            while (accept("||"))
                n = new Logical(false, n, parseAnd());
            return n;
        }

        private Node parseAnd()
        {
            Node n = parseUnary();
            while (accept("&&"))
                n = new Logical(true, n, parseUnary());
            return n;
        }

        private Node parseUnary()
        {
            if (accept("!"))
                return new Not(parseUnary());
            Node left = parseOperand();
            Object t = peek();
            if (t instanceof String) {
                String op = (String) t;
                if (op.equals("==") || op.equals("!=") || op.equals("<") || op.equals("<=")
                    || op.equals(">") || op.equals(">=")) {
                    m_pos++;
                    return new Compare(op, left, parseOperand());
                }
            }
            return left;
        }

        private Node parseOperand()
        {
            Object t = peek();
            if (t == null)
                throw new ObjectStoreException("Query ends too early: " + m_text);
            m_pos++;
            if (t instanceof Literal)
                return (Literal) t;
            String s = (String) t;
            if (s.equals("(")) {
                Node n = parseExpression();
                expect(")");
                return n;
            }
            if (s.equals("!"))
                return new Not(parseOperand());
            if (!Character.isJavaIdentifierStart(s.charAt(0)))
                throw new ObjectStoreException("Unexpected '" + s + "' in query: " + m_text);
            if (accept("(")) {
                List args = new ArrayList();
                if (!accept(")")) {
                    do {
                        args.add(parseExpression());
                    } while (accept(","));
                    expect(")");
                }
                return new Call(s, (Node[]) args.toArray(new Node[args.size()]));
            }
            if (s.equals("true"))
                return new Literal(Boolean.TRUE);
            if (s.equals("false"))
                return new Literal(Boolean.FALSE);
            if (s.equals("null"))
                return new Literal(null);
            if (!m_vars.m_types.containsKey(s))
                throw new ObjectStoreException("Unknown name " + s + " in query: " + m_text);
            return new Var(s);
        }
    }
}
