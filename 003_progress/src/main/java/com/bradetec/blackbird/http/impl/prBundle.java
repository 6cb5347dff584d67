package com.bradetec.blackbird.http.impl;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Messages of the HTTP implementation; each key equals the string passed to
 * prAccessor.getString.
 */
class prBundle extends ProgressResources
{
    double versionNumber = 1.0;
    Locale theLocale;

    public prBundle() {}

    public Object[][] getContents() {return contents;}

    private static final Object[][] contents =
    {
        {"Can't read message header while in TRANSPORT_MODE_WRITE", new TranslatableString("Can't read message header while in TRANSPORT_MODE_WRITE", "HTTPMessage", 100, "", true)},
        {"Error parsing chunk header length: {0}", new TranslatableString("Error parsing chunk header length: {0}", "HTTPMessage", 100, "", true)},
        {"Exception in {0} - closing", new TranslatableString("Exception in {0} - closing", "HTTPServer", 100, "", true)},
        {"Exception in {0} closing", new TranslatableString("Exception in {0} closing", "HTTPServer", 100, "", true)},
        {"Failed to reestablish: {0} will try again in {1}ms", new TranslatableString("Failed to reestablish: {0} will try again in {1}ms", "HTTPServer", 100, "", true)},
        {"Illegal state for readBody: {0}", new TranslatableString("Illegal state for readBody: {0}", "HTTPMessage", 100, "", true)},
        {"Illegal to set body after transport started", new TranslatableString("Illegal to set body after transport started", "HTTPMessage", 100, "", true)},
        {"Illegal to set body with TRANSPORT_MODE_READ", new TranslatableString("Illegal to set body with TRANSPORT_MODE_READ", "HTTPMessage", 100, "", true)},
        {"Malformed Header: {0} - expected: {1} -- {2}", new TranslatableString("Malformed Header: {0} - expected: {1} -- {2}", "HTTPMessage", 100, "", true)},
        {"Reestablished: {0}", new TranslatableString("Reestablished: {0}", "HTTPServer", 100, "", true)},
        {"Unable to add header after transport has started", new TranslatableString("Unable to add header after transport has started", "HTTPMessage", 100, "", true)},
        {"Unable to get header when message header hasn't been yet read", new TranslatableString("Unable to get header when message header hasn't been yet read", "HTTPMessage", 100, "", true)},
        {"Unrecognized Transfer Encoding: {0}", new TranslatableString("Unrecognized Transfer Encoding: {0}", "HTTPMessage", 100, "", true)},
        {"Unsupported HTTP version in response: {0}. Expected HTTP/1.1", new TranslatableString("Unsupported HTTP version in response: {0}. Expected HTTP/1.1", "HTTPServer", 100, "", true)},
        {"Unsupported chunked transfer extension: {0}", new TranslatableString("Unsupported chunked transfer extension: {0}", "HTTPMessage", 100, "", true)},
        {"writeLine not supported for non header data!", new TranslatableString("writeLine not supported for non header data!", "HTTPMessage", 100, "", true)}
    };
}
