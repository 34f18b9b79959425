/*
 * Parses command-line arguments into a JGSMDDataStruct keyed by parameter command names. The
 * string form splits a line into tokens and hands them to the array form. The array form indexes
 * the parameters, then walks the arguments. Each value is attached to the open command, a
 * positional parameter or the empty name. An empty string is recorded for each expected value a
 * command did not get.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.helpers;

import java.util.ArrayList;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.containers.JGSMDDataStruct;
import nl.dalletia.haarlemtools.jgsmdframework.data.items.JGSMDCommandLineParameter;

public class JGSMDHCommandLine {
	
	public static void parse(final String[] args, final ArrayList<JGSMDCommandLineParameter> params, final JGSMDDataStruct result) {
		if((args != null) && (args.length > 0)) {
			// paramIndices maps command text to its index in params. paramPosIndices maps each
			// argument position a parameter claims, from position through position +
			// expectedValues - 1 and clipped to the array, to that parameter.
			final TreeMap<String, Integer> paramIndices = new TreeMap<>(new JGSMDStringComparator());
			final TreeMap<Integer, Integer> paramPosIndices = new TreeMap<>(new JGSMDIntegerComparator());
			int i, e, pos;
			
			JGSMDCommandLineParameter parameter = null;
			int parameterIndex = Integer.MIN_VALUE;
			i = 0;
			for(final JGSMDCommandLineParameter param:params) {
				paramIndices.put(param.getCommand(), i);
				if((param.getPosition() >= 0) && (param.getPosition() < args.length)) {
					paramPosIndices.put(param.getPosition(), i);
				}
				if(param.getPosition() >= 0) {
					for(e = 0; e < param.getExpectedValues(); e ++) {
						pos = param.getPosition() + e;
						if((pos < 0) || (pos >= args.length)) {
							break;
						} else {
							paramPosIndices.put(pos, i);
						}
					}
				}
				i ++;
			}
			
			i = 0;
			for(final String arg:args) {
				final Integer index = paramIndices.get(arg);
				final Integer posIndex = paramPosIndices.get(i);
				
				// A command stays open for expectedValues arguments after it. A command at 2
				// expecting 2 owns arguments 3 and 4 and is dropped at 5.
				if((parameter != null) && (i > parameterIndex + parameter.getExpectedValues())) {
					parameter = null;
					parameterIndex = Integer.MIN_VALUE;
				}
				
				if(index == null) {
					if(posIndex == null) {
						if(parameter == null) {
							result.setString("", arg);
						} else {
							result.setString(parameter.getCommandName(), arg);
						}
					} else {
						final JGSMDCommandLineParameter paramPos = (posIndex.intValue() < 0) ? null : params.get(posIndex.intValue());
						// When an open command and a different positional parameter claim the same
						// argument, the command gets the value and the positional parameter is
						// recorded as empty.
						if((parameter != null) && (parameter != paramPos)) {
							result.setString((paramPos == null) ? "" : paramPos.getCommandName(), "");
							result.setString(parameter.getCommandName(), arg);
						} else {
							result.setString((paramPos == null) ? "" : paramPos.getCommandName(), arg);
						}
					}
				} else {
					if(parameter != null) {
						// A new command closes the previous one early, with one setString of an
						// empty value per slot it still expected. A command at 0 expecting 2
						// followed by a command at 1 records two empty values.
						for(e = i; e <= parameterIndex + parameter.getExpectedValues(); e ++) {
							result.setString(parameter.getCommandName(), "");
						}
					}
					if(posIndex != null) {
						final JGSMDCommandLineParameter paramPos = (posIndex.intValue() < 0) ? null : params.get(posIndex.intValue());
						if(paramPos != null) {
							result.setString(paramPos.getCommandName(), "");
						}
					}
					parameter = (index.intValue() < 0) ? null : params.get(index.intValue());
					parameterIndex = i;
				}
				
				i ++;
			}
			
			// A command near the end gets an empty value for each expected value that lies past
			// the last argument.
			if(parameter != null) {
				for(e = i; e <= parameterIndex + parameter.getExpectedValues(); e ++) {
					result.setString(parameter.getCommandName(), "");
				}
			}
		}
	}
	
	public static void parse(final String cmdLine, final ArrayList<JGSMDCommandLineParameter> params, final JGSMDDataStruct result) {
		int index = 0;
		
		int spacePos, endQuotePos, endSpacePos, quotePos;
		final ArrayList<String> argsList = new ArrayList<>();
		while(index < cmdLine.length()) {
			spacePos = cmdLine.indexOf(" ", index);
			quotePos = cmdLine.indexOf("\"", index);
			
			// A space before any quote ends a plain token. Two adjacent spaces give a zero-length
			// token, which becomes an empty argument.
			if((spacePos >= 0) && ((quotePos < 0) || (spacePos < quotePos))) {
				argsList.add(JGSMDHString.mid(cmdLine, index, spacePos - index));
				
				index = spacePos + 1;
			} else if(quotePos >= 0) {
				endQuotePos = cmdLine.indexOf("\"", quotePos + 1);
				endSpacePos = cmdLine.indexOf(" ", endQuotePos + 1);
				
				if((endQuotePos >= 0) && (endSpacePos >= 0)) {
					argsList.add(JGSMDHString.mid(cmdLine, index, endSpacePos - index));
					
					index = endSpacePos + 1;
				} else {
					argsList.add(JGSMDHString.right(cmdLine, -index));
					
					index = cmdLine.length();
				}
			} else {
				argsList.add(JGSMDHString.right(cmdLine, -index));
				
				index = cmdLine.length();
			}
		}
		
		final String[] args = new String[argsList.size()];
		argsList.toArray(args);
		
		parse(args, params, result);
	}

}
