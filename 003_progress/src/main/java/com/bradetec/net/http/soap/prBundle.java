/*
 * Holds this package's translatable message table as key and `TranslatableString` pairs for the
 * package accessor to look up.
 */
package com.bradetec.net.http.soap;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{    
    double versionNumber = 1.0;
    Locale theLocale;
    /**
     * Returns the shared static array itself, not a copy.
     */
    public Object[][] getContents()
    {
        return contents;
    }
    
    /**
     * Keys must match the lookups exactly, e.g. the outbound handler fetches
     * `SOAP_DIRECT_INVALID_SOAP_CONTENT` for error type 615. Several `HTTP_DIRECT_` keys also
     * appear here, but that handler reads those from the parent package's bundle.
     */
    private static final Object[][] contents = 
    {
        {"SOAP_DIRECT_INVALID_SOAP_CONTENT", 
                        new TranslatableString("JMS payload does not contain valid SOAP content.  ", "SoapHttpOutRequest", 80.0f, "", true)
                        },
		{"SOAP_DIRECT_INVALID_MESSAGE_TYPE", 
						new TranslatableString("HTTP Outbound routing node can only accept XMLMessage or MultipartMessage.", "SoapHttpOutRequest", 80.0f, "", true)
						},           
        {"HTTP_DIRECT_UNDELIVERABLE_BAD_REQUEST", 
                        new TranslatableString("HTTP Routing Error: JMS payload does not contain a valid request.", "SoapHttpOutboundHandler", 80.0f, "", true)
                        },
        {"HTTP_DIRECT_UNDELIVERABLE_AUTH_FAILURE", 
                        new TranslatableString("HTTP Routing Error: Authentication Failure.", "SoapHttpOutboundHandler", 80.0f, "", true)		
                        },
        {"HTTP_DIRECT_UNDELIVERABLE_FILE_NOT_FOUND", 
                        new TranslatableString("HTTP Routing Error: Unable to find file.", "SoapHttpOutboundHandler", 80.0f, "", true)		
                        },
        {"HTTP_DIRECT_UNDELIVERABLE_GENERAL", 
                        new TranslatableString("HTTP Routing Error: General HTTP Failure.  No further information is available", "SoapHttpOutboundHandler", 80.0f, "", true)		
                        },
        {"HTTP_SOAP_AUTHEN_FAIL_MESSAGE",
                        new TranslatableString("Server failed to authenticate the user.", "SoapHttpInResponse", 80.0f, "", true)
                        }
    };		    
}
