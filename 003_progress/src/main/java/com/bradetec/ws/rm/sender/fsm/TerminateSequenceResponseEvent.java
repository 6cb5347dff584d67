package com.bradetec.ws.rm.sender.fsm;

public class TerminateSequenceResponseEvent
{
}
