/*
 * Keeps a map of terminal ids to shared secrets and a map from account id to a small map copied
 * from it. setTerminalMap must register a terminal before setAccountAssociation, which copies only
 * terminals already present; later changes to terminalMap do not reach those copies. clearAll
 * empties both maps.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

import java.util.HashMap;
import java.util.Map;

public class WNInfo {
    private HashMap<String, String> terminalMap;
    private HashMap<String, Map<String, String>> accountAssociationMap;
    public Boolean singleTerminal;

    public WNInfo() {
        this.terminalMap = new HashMap<>();
        this.accountAssociationMap = new HashMap<>();
        this.singleTerminal = true;
    }

    public HashMap<String, String> getAllTerminals() {
        return this.terminalMap;
    }

    public void setTerminalMap(String terminalId, String sharedSecret) {
        // Ids "null", "0" and "" are ignored; a null id throws NullPointerException because equals
        // is called on it.
        if (!(terminalId.equals("null") || terminalId.equals("0") || terminalId.equals("")))
        {
            terminalMap.put(terminalId, sharedSecret);
        }
    }

    public Map<String, String> getTerminalMapFromAccountAssociation(String accountId) {
        if (accountAssociationMap.containsKey(accountId))
            return accountAssociationMap.get(accountId);
        // Unknown accounts give null, unlike an association to an unknown terminal, which gives an
        // empty map.
        return null;
    }

    public void setAccountAssociation(String accountId, String terminalId) {
        HashMap<String, String> map = new HashMap<>();
        if (terminalMap.containsKey(terminalId))
            map.put(terminalId, terminalMap.get(terminalId));
        // Replaces any earlier association for the account rather than merging with it.
        accountAssociationMap.put(accountId, map);
    }

    public void clearAll() {
        this.terminalMap.clear();
        this.accountAssociationMap.clear();
    }
}
