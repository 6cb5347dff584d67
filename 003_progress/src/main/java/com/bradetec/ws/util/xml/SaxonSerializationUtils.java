package com.bradetec.ws.util.xml;

import java.io.Writer;
import java.util.Properties;

import net.sf.saxon.Controller;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.type.Type;

public class SaxonSerializationUtils 
{
    /**
     * Only LOCAL_NAMESPACES changes the copy; ALL_NAMESPACES and USED_NAMESPACES produce the same
     * output below.
     */
    public static final int ALL_NAMESPACES = 1;
    public static final int LOCAL_NAMESPACES = 2;
    public static final int USED_NAMESPACES = 3;
    
    public static void serializeNodeToWriter(NodeOverNodeInfo node, Writer writer)     
    {
        
        serializeNodeToWriter(node, writer, USED_NAMESPACES);
    }
    public static void serializeNodeToWriter(NodeOverNodeInfo node, Writer writer, int namespaceMode)     
    {
        // Unwraps the DOM view to the Saxon node; the isXML result of the inner call is dropped.
        NodeOverNodeInfo noni = node;
        NodeInfo ni = noni.getUnderlyingNodeInfo();
        serializeNodeToWriter(ni, writer, namespaceMode);
    }
    
    
    public static void serializeNodeToWriter(NodeInfo node, Writer writer)     
    {
        serializeNodeToWriter(node, writer, USED_NAMESPACES);
    }
    
    /**
     *  Serialize the xml node wrapped by the saxon NodeInfo to 
     *  the given writer. This function is public so that internal
     *  callers can use it in case there is a situation in 
     *  which SAAJ code is not working.
     *  
     *  @param node The node to serialize. Must not be NULL.
     *  @param writer The writer to write the serialized text to. Must not be NULL.
     *  @param namespaceMode one of ALL_NAMESPACES, LOCAL_NAMESPACES or USED_NAMESPACES
     *  @return true if this is an XML node, false otherwise.  
     */
    
    public static boolean serializeNodeToWriter(NodeInfo node, Writer writer, int namespaceMode)     
    {
        boolean isXML = false;
        try 
        {
            int type = node.getNodeKind();
            // Elements and documents go on to full serialization. Leaf kinds write only their
            // string value, with no markup, and return false. Kinds not listed fall through and
            // are serialized too, but isXML stays false.
            switch (type) 
            {
                case Type.ELEMENT:
                    isXML = true;
                    break;
                case Type.DOCUMENT:
                    isXML = true;
                    break;
                case Type.TEXT:
                case Type.ATTRIBUTE:
                case Type.COMMENT:
                case Type.PROCESSING_INSTRUCTION:
                case Type.WHITESPACE_TEXT:
                    String result = node.getStringValue();
                    writer.write(result);
                    return false;
            }

            Controller controller = new Controller(node.getConfiguration());
            PipelineConfiguration pc = controller.makePipelineConfiguration();

            Properties outputProperties = new Properties();
            // Leaves out the declaration so the output can be written into a larger stream.
            outputProperties.setProperty("omit-xml-declaration", "true");
            XMLEmitter xmlEmitter = new XMLEmitter();
            
            xmlEmitter.setPipelineConfiguration(pc);
             
            xmlEmitter.setWriter(writer);
            xmlEmitter.setOutputProperties(outputProperties);
            // The emitter receives events only through this wrapper, which needs the same pipeline
            // configuration.
            SonicNamespaceReducer proxy = new SonicNamespaceReducer(xmlEmitter);
            
            proxy.setPipelineConfiguration(pc);
            
            
            // LOCAL_NAMESPACES passes 1 and every other mode passes 2.
            node.copy(proxy, namespaceMode == LOCAL_NAMESPACES ? 1 : 2, node);
        } 
        catch (Exception e) 
        {
            // Checked failures, including write errors from the writer, reach the caller
            // unchecked.
            throw new RuntimeException(e);
        }        
        return isXML;
    }    
}
