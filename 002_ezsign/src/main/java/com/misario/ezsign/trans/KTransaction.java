/*
 * Builds a per-request label of the form "T<id>,<channel>,"; getTransId and toString both return
 * that label unchanged.
 */
package com.misario.ezsign.trans;

import java.util.Date;

public class KTransaction {

    String m_transactionId = "No Trans Id";

    Date m_startTime = new Date();

    public KTransaction( String channelName, String transId )
    {
        // A null or empty id is replaced by System.nanoTime(); id "42" with channel "web" yields
        // "T42,web,".
        if( transId == null || transId.length() == 0 )
        {
            m_transactionId = "T" + System.nanoTime() + "," + channelName + ",";
        } else {
            m_transactionId = "T" + transId + "," + channelName + ",";
        }
    }

    public String getTransId() {


        return m_transactionId;
    }

    @Override
    public String toString() {

        return m_transactionId;
    }
}
