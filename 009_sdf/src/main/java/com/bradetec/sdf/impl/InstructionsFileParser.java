package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * InstructionsFileParser parses the contents of the instructions file and
 * returns an ArrayList of instruction objects that are used for access to data.
 *
 *
 */
final class InstructionsFileParser implements IDiagnosticsConstants {
	
	/**
	 * test
	 */
	public static void main(String[] args) throws Exception {
		ArrayList list = InstructionsFileParser.parse(new File("inst.txt"));
		for(int i =0; i< list.size();i++){
			System.out.println(NEWLINE + (Instruction)(list.get(i)));
		}
	}

	/**
	 * parse lines from string
	 */
	static ArrayList parse(String instructionsInOneString) throws IOException {
		return parse(new BufferedReader(new StringReader((instructionsInOneString))));
	}
	 
	/**
	 * parse lines from file
	 */
	static ArrayList parse(File instructionsFile) throws IOException {
		// The file reader is closed only when the end of input is reached; an exception while
		// reading leaves it open.
		return parse(new BufferedReader(new InputStreamReader(new FileInputStream(instructionsFile))));
	}
	
	/**
	 * parse lines from input stream
	 */
	private static ArrayList parse(BufferedReader instructionsReader) throws IOException  {   
		ArrayList instructionsList = new ArrayList();
        String nextLine;
        while (true) {
        	nextLine = instructionsReader.readLine();
        	
			if(nextLine == null){
				instructionsReader.close();
				break;
			}
			// Only a '#' in the first column marks a comment; an indented '#' line is parsed as an
			// instruction.
			if( nextLine.length() == 0 || nextLine.charAt(0) == '#'){
				continue;
			}
			String subsystemName = null;
			String instructionName = null;

			//1st extract the component of the instruction and determine the type of instruction	
			StringTokenizer instructionParser = new StringTokenizer(nextLine);

			if(instructionParser.hasMoreElements() == true){

				subsystemName = instructionParser.nextToken();
			
				if(instructionParser.hasMoreElements() == false){
					
					// "help", "h" or "?" alone become the help instruction of the
					// "sonic.diagnostics" subsystem, with no parameters.
					if(subsystemName.equalsIgnoreCase("help") ||
					   subsystemName.equalsIgnoreCase("h") ||
					   subsystemName.equalsIgnoreCase("?")){
						
						instructionsList.add(new Instruction(nextLine, "sonic.diagnostics", "help", new HashMap()));
					}
					else {
						instructionsList.add(new Instruction(nextLine));
					}
					continue; //the most likely causes of invalid instruction
				}
				instructionName = instructionParser.nextToken();
			} 
			else {
				// Reached for a line of whitespace only, which the length check above lets
				// through.
				continue;  //blank line
			}
			
			HashMap parameterList = new HashMap();
			while(instructionParser.hasMoreElements() == true){
				
				String paramData = instructionParser.nextToken();
				String paramName = null;
				String paramValue = null;
				
				// Splits on the first '=', so "a=b=c" gives name "a" and value "b=c"; a token
				// without '=' gets an empty value.
				int delimPosition = paramData.indexOf("=");
				if(delimPosition == -1){
					paramName = paramData;
					paramValue = "";
				}
				else {
					
					paramName = paramData.substring(0, delimPosition);
					paramValue = paramData.substring(delimPosition + 1);
				}
				
				// A repeated parameter name keeps the last value.
				parameterList.put(paramName, paramValue);
			}
			instructionsList.add(new Instruction(nextLine, subsystemName, instructionName, parameterList));
        }
		
		return instructionsList;
	}
	/**
	 * Instruction represents a line from the instruction file in parsed form.
	 * An Instruction further isolates the Diagnostics manager from the actual format of the instruction file.
	 * <p>
	 * In the actual instruction file, the representation of Instruction is quite simple.  The first token
	 * in a line would represent a provider refered to by the subsystem name, e.g. communicationProvider.  The 
	 * second token represents the service refered to by the name, e.g. dumpState.  The final
	 * optional token is a whitespace separated list of parameter=value, e.g. containerName=containerNameABC Multiple 
	 * of these tokens can be included on the line using whitespace as a separator.
	 */
	static class Instruction {
		
		private boolean m_syntaxOK;
		private String m_instructionLine;
	
		/*
		 * when the syntax of an instruction is good then the subsystem, instruction and parameters are isolated.
		 */
		private String m_subsystenName;
		private String m_instructionName;
		private HashMap m_parameters;
		
		/**
		 * constructor used when all instruction pieces are known
		 * @param instructionLine the instruction line in the instruction file
		 * @param subsystemName the subsystem name, e.g. the communication provider
		 * @param instructionName the actual 'service' desired from the subsystem
		 * @param parameterList a list of parameters (which may be None)
		 */
		Instruction(String instructionLine, String subsystemName, String instructionName, HashMap parameterList){
			
			m_subsystenName = subsystemName;
			m_instructionLine = instructionLine;
			m_instructionName = instructionName;
			m_parameters = parameterList;
			
			m_syntaxOK = true;
		}
	
		/**
		 * constructor used when there is an error in the instruction syntax.  This object can be used inside the
		 * Diagnostics system.  Other systems, customers for example, should not be exposed to this object.
		 * @param instructionLine
		 */
		Instruction(String instructionLine){
			
			m_instructionLine = instructionLine;
			m_syntaxOK = false;
		}
	
		/**
		 * Get the subsystem name from the instruction
		 * @return String the subsystem name
		 */
		String getSubsystemName(){
			return m_subsystenName;
		}
		
		/**
		 * Get the instruction line from the instruction file.
		 * @return String the verbatim line
		 */
		String getInstructionLine(){
			return m_instructionLine;
		}
		
		
		String getInstructionName(){
			return m_instructionName;
		}
	
		/**
		 * Get the parameters for the instruction
		 * @return HashMap key value pairs of parameters, may be zero length
		 */
		HashMap getParameters(){
			return m_parameters;
		}
		
		/**
		 * indicates if the instruction syntax was parsed correctly
		 * @return boolean true if the contents of the instruction
		 * line are good, otherwise if the contents are bad
		 */
		boolean isSyntaxOK(){
			return m_syntaxOK;
		}
		
		/**
		 * Return a String representation of the instruction 
		 */
		public String toString(){
			if(m_syntaxOK == false){
				return "Bad instruction line: " + m_instructionLine;
			}
			StringBuffer bf = new StringBuffer();
			bf.append(m_subsystenName).append(" ").append(m_instructionName).append(NEWLINE)
				.append(m_parameters.toString());
			return bf.toString();
		}
	}
}
