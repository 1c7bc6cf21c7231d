/*
 * Splits a '#'-separated encoded fault into message format, parameters and details, decoding each
 * part with SoapFaultConverter.decode.
 */
package ixos.sec.web;

import java.util.StringTokenizer;

class SFCChunks
{
    String messageFormat = null;
    Object[] params = null;
    String details = null;

    SFCChunks(String encoded)
    {
        StringTokenizer chunkTokenizer = new StringTokenizer(encoded, "#");
        messageFormat = SoapFaultConverter.decode(chunkTokenizer.nextToken());
        // Counted after the format token, for example "f#a#b#d" gives max 3, params {a,b} and
        // details d.
        int max = chunkTokenizer.countTokens();

        params = new Object[max - 1];
        for (int i = 0; i < max - 1; i++)
            params[i] = SoapFaultConverter.decode(chunkTokenizer.nextToken());
        details = SoapFaultConverter.decode(chunkTokenizer.nextToken());
    } // constructor
} // SFCChunks
