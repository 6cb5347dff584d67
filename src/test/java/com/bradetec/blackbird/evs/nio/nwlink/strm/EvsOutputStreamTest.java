package com.bradetec.blackbird.evs.nio.nwlink.strm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;

class EvsOutputStreamTest
{
    @Test
    void aFlushAfterTheLinkRefusedAWriteSendsItsDataAndReturns() throws Exception
    {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        EvsOutputStream out = streamOn(drivenLink(sent, true));
        out.write(1);
        assertThrows(IOException.class, out::flush);

        out.write(2);
        assertTimeoutPreemptively(Duration.ofSeconds(5), out::flush);
        assertArrayEquals(new byte[] { 2 }, sent.toByteArray());
    }

    @Test
    void closeSendsTheBytesStillBuffered() throws Exception
    {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        EvsOutputStream out = streamOn(drivenLink(sent, false));
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        assertArrayEquals(new byte[] { 1, 2, 3 }, sent.toByteArray());
    }

    /** A blocking link that completes every queued write when driven, after refusing the first one if asked. */
    private static IEvsNetworkLink drivenLink(ByteArrayOutputStream sent, boolean refuseFirst) throws Exception
    {
        IEvsNetworkLink link = mock(IEvsNetworkLink.class);
        when(link.isBlocking()).thenReturn(true);
        List<ByteBuffer> queued = new ArrayList<>();
        List<IEvsAsyncWriteListener> listeners = new ArrayList<>();
        Answer<Object> queue = inv -> {
            queued.add(inv.getArgument(0));
            listeners.add(inv.getArgument(1));
            return null;
        };
        (refuseFirst ? doThrow(new EEvsIOException("link refused the write")).doAnswer(queue) : doAnswer(queue))
            .when(link).addWrite(any(), any());
        when(link.write(any())).thenAnswer(inv -> {
            for (int i = 0; i < queued.size(); i++) {
                ByteBuffer b = queued.get(i);
                while (b.hasRemaining())
                    sent.write(b.get());
                listeners.get(i).onAsyncWriteComplete(b);
            }
            queued.clear();
            listeners.clear();
            return true;
        });
        return link;
    }

    private static EvsOutputStream streamOn(IEvsNetworkLink link) throws IOException
    {
        System.setProperty("USE_SIMPLE_OUTPUT_BUFFER", "true");
        try {
            return new EvsOutputStream(link, 64, 16, 32);
        } finally {
            System.clearProperty("USE_SIMPLE_OUTPUT_BUFFER");
        }
    }
}
