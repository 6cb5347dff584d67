package com.bradetec.wsdl;

import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;

/**
 * Holds the WSDL elements a dispatcher has matched for one SOAP message; every field except the
 * definition starts null and is filled only by its setter.
 */
public class SOAPDispatchContext
{
	/**
	 * The definition is fixed here and has no setter, so a context stays tied to the WSDL it was
	 * built from.
	 */
	public SOAPDispatchContext(Definition def) 
	{
		m_def = def;	
	}
	
	// the top level WSDL definition element
	private Definition 		m_def = null;
	public Definition getDefinition(){
		return m_def;
	}
	
	// the WSDL Service element match by the dispatcher
	private Service			m_service = null;
	public Service getService(){
		return m_service;
	}
	public void setService(Service svc){
		m_service = svc;
	}
	
	// the WSDL Port element match by the dispatcher
	private Port			m_port = null;
	public Port getPort(){
		return m_port;
	}
	public void setPort(Port port){
		m_port = port;
	}
	
	// the WSDL PortType element match by the dispatcher
	private PortType		m_portType = null;
	public PortType getPortType(){
		return m_portType;
	}
	public void setPortType(PortType portType){
		m_portType = portType;
	}
	
	// the WSDL Operation element match by the dispatcher
	private Operation		m_operation = null;
	public Operation getOperation(){
		return m_operation;
	}
	public void setOperation(Operation operation){
		m_operation = operation;
	}
	
	// the WSDL Binding Operation element match by the dispatcher
	private BindingOperation m_bindingOperation = null;
	public BindingOperation getBindingOperation(){
		return m_bindingOperation;
	}
	public void setBindingOperation(BindingOperation bindingOp){
		m_bindingOperation = bindingOp;
	}
	
	// the WSDL Input element match by the dispatcher
	private Input			m_input = null;
	public Input getInput(){
		return m_input;
	}
	public void setInput(Input in){
		m_input = in;
	}
	
	// the WSDL Output element match by the dispatcher
	private Output			m_output = null;
	public Output getOutput(){
		return m_output;
	}
	public void setOutput(Output out){
		m_output = out;
	}	
	
	// the WSDL Fault element match by the dispatcher
	private Fault			m_fault = null;
	public Fault getFault(){
		return m_fault;
	}
	public void setFault(Fault fault){
		m_fault = fault;
	}
	
	// the WSDL Binding Input element match by the dispatcher
	private BindingInput	m_bindingInput = null;
	public BindingInput getBindingInput(){
		return m_bindingInput;
	}
	public void setBindingInput(BindingInput bin){
		m_bindingInput = bin;
	}	
	
	// the WSDL Binding Output element match by the dispatcher
	private BindingOutput 	m_bindingOutput = null;
	public BindingOutput getBindingOutput(){
		return m_bindingOutput;
	}
	public void setBindingOutput(BindingOutput bout){
		m_bindingOutput = bout;
	}	
	
	// the WSDL Binding Fault element match by the dispatcher
	private BindingFault 	m_bindingFault = null;
	public BindingFault getBindingFault(){
		return m_bindingFault;
	}
	public void setBindingFault(BindingFault bfault){
		m_bindingFault = bfault;
	}
	
	// the message element containing the body part elements 
	private Message			m_message = null;
	public Message getMessage(){
		return m_message;
	}
	public void setMessage(Message msg){
		m_message = msg;
	}	
}
