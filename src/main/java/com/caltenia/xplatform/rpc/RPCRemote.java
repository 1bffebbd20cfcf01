/*
 * Sends an RPC request to a remote server as an HTTP POST of its XML form and turns the XML reply
 * back into an RPCResponse. The work goes through RPCRemoteConnection with an anonymous handler
 * that sets headers, writes the request and parses the reply. Every RPCRemoteConnectionException,
 * whether from the connection or from the handler, becomes an error response, so callers see
 * failures in errClass and errMessage rather than as an exception.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

final class RPCRemote {
    private RPCRemote() {
    }

    public static RPCResponse execAtURL(URL u, final RPCRequest req, int timeout, boolean close) {
        String sID = null;
        // The request's session id is passed on when present; a null request sends none.
        if (req != null && req.sID != null) {
            sID = req.sID;
        }
        try {
            return RPCRemoteConnection.execRemoteConnection(u, "POST", sID, timeout, close,
                new RPCRemoteConnection.ExecRemoteConnectionDataHandler<RPCResponse>() {
                @Override
                public void setRequestProperty(HttpURLConnection huc) {
                    // The same ENCODING named in the charset also encodes the request and decodes
                    // the reply.
                    huc.setRequestProperty(HEADER_CONTENT_TYPE, TEXT_XML+";charset="+ENCODING.name());
                    huc.setRequestProperty(HEADER_ACCEPT, TEXT_XML);
                    huc.setRequestProperty(HEADER_ACCEPT_CHARSET, ENCODING.name());
                }

                @Override
                public RPCResponse getData(InputStream inputStream, String contentType) throws RPCRemoteConnection.RPCRemoteConnectionException {
                    try {
                        Object o = X2O.mapFromXML(new InputStreamReader(inputStream, ENCODING));
                        // Well-formed XML of another type is reported under ClassCastException's
                        // name.
                        if (!(o instanceof RPCResponse))
                            throw new RPCRemoteConnection.RPCRemoteConnectionException(ClassCastException.class.getName(), "RPCRequest.exec(): returned object is not an instance of RPCResponse");
                        return (RPCResponse) o;
                    } catch (IOException | XException e) {
                        throw new RPCRemoteConnection.RPCRemoteConnectionException(e.getClass().getName(), e.getMessage());
                    }
                }

                @Override
                public void sendData(OutputStream os) throws RPCRemoteConnection.RPCRemoteConnectionException {
                    try {
                        // try-with-resources closes the output stream once the XML is written.
                        try (OutputStream os2 = os;) {
                            IOUtils.write(X2O.mapToXML(req), os2, ENCODING.name());
                        }
                    } catch (IOException | XException e) {
                        throw new RPCRemoteConnection.RPCRemoteConnectionException(e.getClass().getName(), e.getMessage());
                    }
                }
            });
        } catch (RPCRemoteConnection.RPCRemoteConnectionException e) {
            RPCResponse res = new RPCResponse();
            res.result = null;
            res.errClass = e.errClass;
            res.errMessage = e.errMessage;
            // Non-empty errData is appended in parentheses: message "Bad" with data "x" gives "Bad
            // (x)".
            if (!StringUtils.isEmpty(e.errData)) {
                res.errMessage += " (" + e.errData + ")";
            }
            return res;
        }
    }
}
