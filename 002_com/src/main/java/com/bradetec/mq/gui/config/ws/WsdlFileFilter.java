/*
 * Chooser filter that accepts only entries whose full name ends in .wsdl, ignoring case, and
 * labels itself WSDL Files.
 */
package com.bradetec.mq.gui.config.ws;

import com.bradetec.ma.gui.file.JSonicFileChooser;
import com.bradetec.mx.config.util.SonicFSFile;

class WsdlFileFilter extends JSonicFileChooser.SonicFileFilter
{    
    WsdlFileFilter(JWSURLEndpointDlgClosure5 task)
    {

    }    

    public boolean accept(SonicFSFile pathname)
    {
        String fileName = pathname.getFullName();
        // Lowercasing first lets a name such as Service.WSDL match too.
        if (fileName.toLowerCase().endsWith(".wsdl"))
        {
            return true;
        }
        return false;
    }

    public String getDescription()
    {
        return "WSDL Files";
    }
}
