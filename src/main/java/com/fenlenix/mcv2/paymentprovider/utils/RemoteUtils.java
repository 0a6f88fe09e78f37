/*
 * Builds a bracketed, comma-separated list of quoted certificate strings; for example, the strings
 * a and b give [ "a", "b" ].
 */
package com.fenlenix.mcv2.paymentprovider.utils;

import java.util.List;

public class RemoteUtils {

    public static String formHeader( List<String> certificates ) {
        // Null or empty input yields null rather than an empty bracket pair.
        if ( certificates == null || certificates.isEmpty() ) {
            return null;
        }
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append( "[ " );
        strBuilder.append( "\"").append( certificates.get(0) ).append("\"");

        for ( int i = 1; i < certificates.size(); i++) {
            strBuilder.append(", \"").append( certificates.get(i) ).append("\"");
        }
        strBuilder.append( " ]" );
        return strBuilder.toString();
    }

}
