/*
 * Describes a message destination in one of two forms, a plain name string or a routing string
 * plus subject bytes, and serializes whichever form its version selects. The name constructor
 * marks version 0, and the subject constructor keeps version 1. readObject restores the version
 * from the stream, so an object that was read is written back in the same form.
 */
package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IDestination;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import progress.message.util.StreamUtil;

public class Destination implements IDestination, Serializable
{
    private static final short CURRENT_VERSION = 1;
    static final long serialVersionUID = 838732755250444110L;
    
    private String m_destination;
    private transient byte[] m_subject;
    private transient String m_routing;
    /**
     * Transient because the stream carries it explicitly; it selects the layout in both
     * writeObject and readObject.
     */
    private transient short m_version = CURRENT_VERSION;

    public Destination( String destination )
    {
        m_destination = destination;
        m_version = 0;
    }

    public Destination( String routing, byte[] subject )
    {
        m_subject = subject;
        m_routing = routing;
    }

    public String getDestination()
    {
        return m_destination;
    }

    public byte[] getSubject()
    {
        return m_subject;
    }

    public String getRouting()
    {
        return m_routing;
    }

    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        out.writeShort( m_version );
        if ( m_version <= 0 )
        {
            out.writeUTF( m_destination );
        }
        else
        {
            // A presence flag precedes the routing string, letting a null routing survive the
            // round trip.
            if ( m_routing != null )
            {
                out.writeBoolean( true );
                out.writeUTF( m_routing );
            }
            else
            {
                out.writeBoolean( false );
            }
            // The length comes before the raw bytes so readObject knows how many to read.
            out.writeInt( m_subject.length );
            out.write( m_subject );
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        m_version = in.readShort();
        if ( m_version <= 0 )
        {
            m_destination = in.readUTF();
        }
        else
        {
            boolean hasRouting = in.readBoolean();
            if ( hasRouting )
            {
                m_routing = in.readUTF();
            }
            int bodysize = in.readInt();
            if ( bodysize < 0 )
            {
                throw new InvalidObjectException( "Invalid subject length: " + bodysize );
            }
            m_subject = readSubject( in, bodysize );
            
            m_destination = null;
        }
    }    

    private static byte[] readSubject(ObjectInputStream in, int size) throws IOException
    {
        // Bytes are gathered in chunks of at most 8192, so memory grows with the data actually
        // read rather than with the declared length. A size of 20000 reads 8192, 8192 and then
        // 3616 bytes, and a size of 0 returns an empty array without reading.
        int chunkSize = Math.min( size, 8192 );
        ByteArrayOutputStream body = new ByteArrayOutputStream( chunkSize );
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while ( remaining > 0 )
        {
            int count = Math.min( remaining, chunk.length );
            StreamUtil.readBytes(in, chunk, 0, count);
            body.write( chunk, 0, count );
            remaining -= count;
        }
        return body.toByteArray();
    }
}
