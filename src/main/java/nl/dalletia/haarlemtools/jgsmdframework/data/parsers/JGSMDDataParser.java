/*
 * Declares a contract for reading and writing data by a string identifier against a
 * JGSMDDataStruct, and for reporting dependency names into a caller-supplied list.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.parsers;

import java.util.ArrayList;

import nl.dalletia.haarlemtools.jgsmdframework.data.containers.JGSMDDataStruct;

public interface JGSMDDataParser {

    Object getData(String inIdentifier, JGSMDDataStruct inDs);

    void setData(String inIdentifier, JGSMDDataStruct inData);

    void getDependencies(ArrayList<String> outDeps);

}
