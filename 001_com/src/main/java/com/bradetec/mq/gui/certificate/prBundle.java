/*
 * Supplies the certificate GUI's English strings as a table of key and TranslatableString pairs.
 * prAccessor loads the table by this class's qualified name, first through
 * ResourceBundle.getBundle and otherwise by instantiating the class. prAccessor.getString then
 * passes its key to getTranString on the loaded bundle, so callers look text up by the left-hand
 * key of a row. Most keys are the displayed English text with spaces and colons included, so the
 * label "Name: " and the heading "Name" are separate entries.
 */
package com.bradetec.mq.gui.certificate;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Resource bundle loaded by prAccessor under the name com.bradetec.mq.gui.certificate.prBundle.
 */
public class prBundle extends ProgressResources{
    double versionNumber = 1.0;
    Locale theLocale;

    /**
     * Returns the shared static table itself, not a copy, so every instance of this bundle hands
     * back the same rows, built once when the class loads.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs a lookup key with a TranslatableString whose first argument usually repeats
     * the key. Keys must match exactly, including padding, so " Clear " and "Clear" are distinct
     * rows. On several rows the first argument differs from the key: "CSR saved in" holds "CSR
     * saved in file {0}", and "Certificate exported to {filename}" holds "Certificate exported to
     * {0}". The second argument is empty except on two rows, where it notes a dialog title. The
     * last three arguments are the same on every row: 0.0, an empty string and true.
     */
    static final Object[][] contents = new Object[][]{
        {"Certificate Manager", new TranslatableString("Certificate Manager", "", 0.0, "", true)},
        {"SonicMQ Explorer", new TranslatableString( "SonicMQ Explorer", "", 0.0, "", true)},
        {"All rights reserved.", new TranslatableString( "All rights reserved.", "", 0.0, "", true)},
        {"Refresh", new TranslatableString( "Refresh", "", 0.0, "", true)},
        {"Name: ", new TranslatableString( "Name: ", "", 0.0, "", true)},
        {"Type: ", new TranslatableString( "Type: ", "", 0.0, "", true)},
        {" Create ", new TranslatableString( " Create ", "", 0.0, "", true)},
        {" Clear ", new TranslatableString( " Clear ", "", 0.0, "", true)},
        {"Transacted", new TranslatableString( "Transacted", "", 0.0, "", true)},
        {"User", new TranslatableString( "User", "", 0.0, "", true)},
        {"Close", new TranslatableString( "Close", "", 0.0, "", true)},
        {"Password: ", new TranslatableString( "Password: ", "", 0.0, "", true)},
        {"Confirm Password: ", new TranslatableString( "Confirm  Password: ", "", 0.0, "", true)},
        {"From Binary File ", new TranslatableString( "From Binary File ", "", 0.0, "", true)},
        {"From Clipboard: ", new TranslatableString( "From Clipboard: ", "", 0.0, "", true)},

        {"Yes", new TranslatableString( "Yes", "", 0.0, "", true)},
        {"No", new TranslatableString( "No", "", 0.0, "", true)},
        {"Connect", new TranslatableString( "Connect", "", 0.0, "", true)},
        {"Clear", new TranslatableString( "Clear", "", 0.0, "", true)},
        {"Connected", new TranslatableString( "Connected", "", 0.0, "", true)},
        {"Disconnect", new TranslatableString( "Disconnect", "", 0.0, "", true)},
        {"Remove", new TranslatableString( "Remove", "", 0.0, "", true)},
        {"Delete", new TranslatableString( "Delete", "", 0.0, "", true)},

        {"Brokers", new TranslatableString( "Brokers", "", 0.0, "", true)},
        {"New", new TranslatableString( "New", "", 0.0, "", true)},
        {"Name", new TranslatableString( "Name", "", 0.0, "", true)},
        {"Header", new TranslatableString( "Header", "", 0.0, "", true)},
        {"Properties", new TranslatableString( "Properties", "", 0.0, "", true)},
        {"Body", new TranslatableString( "Body", "", 0.0, "", true)},
        {"Subscribed Messages", new TranslatableString( "Subscribed Messages", "", 0.0, "", true)},
        {"Alert", new TranslatableString( "Alert", "", 0.0, "", true)},
        { "OK", new TranslatableString( "OK", "", 0.0, "", true)},
        { "Cancel", new TranslatableString( "Cancel", "", 0.0, "", true)},
        {"MESSAGE:", new TranslatableString("MESSAGE:", "", 0.0, "", true)},
        {"DISCARDABLE", new TranslatableString("DISCARDABLE", "", 0.0, "", true)},
        {"Property Name: ", new TranslatableString("Property Name: ", "", 0.0, "", true)},
        {"Property Value: ", new TranslatableString("Property Value: ", "", 0.0, "", true)},
        {"Property Type: ", new TranslatableString("Property Type: ", "", 0.0, "", true)},
        {"File System", new TranslatableString("File System", "", 0.0, "", true)},
        {"Directory: ", new TranslatableString("Directory: ", "", 0.0, "", true)},
        {"Properties: ", new TranslatableString("Properties: ", "", 0.0, "", true)},
        {"Established Stores", new TranslatableString("Established Stores", "", 0.0, "", true)},
        {"CSR saved in", new TranslatableString("CSR saved in file {0}", "", 0.0, "", true)},
        {"Alias created", new TranslatableString("Alias \"{0}\" created", "", 0.0, "", true)},
        {"Alias already exsits", new TranslatableString("Alias \"{0}\" already exists", "", 0.0, "", true)},
        {"Are you sure you want to delete the alias", new TranslatableString("Are you sure you want to delete the alias \"{0}\"", "", 0.0, "", true)},
        {"Delete Alias", new TranslatableString("Delete Alias", "Dialog title, used in the CertificateStoreNode class", 0.0, "", true)},
        {"Select an alias to delete", new TranslatableString("Select an alias to delete", "", 0.0, "", true)},
        {"Must provide a filename", new TranslatableString("You must provide a filename. Try again", "", 0.0, "", true)},
        {"This store is already open", new TranslatableString("This store is already open", "", 0.0, "", true)},
        {"Select an open certificate store.", new TranslatableString("Select an open certificate store.", "", 0.0, "", true)},
        {"File saved", new TranslatableString("{0} has been saved", "", 0.0, "", true)},
        {"Do you want to save your certificate changes?", new TranslatableString("Do you want to save the changes to \"{0}\"?", "", 0.0, "", true)},
        {"Close Alias Store", new TranslatableString("Close Alias Store", "This is title text for a dialog", 0.0, "", true)},
        {"Certificate exported to {filename}", new TranslatableString("Certificate exported to {0}", "", 0.0, "", true)},
        {"PKCS8 Private Key", new TranslatableString("PKCS8 Private Key", "", 0.0, "", true)},
        {"Certificate Chain", new TranslatableString("Certificate Chain", "", 0.0, "", true)},
        {"Certificate", new TranslatableString("Certificate", "", 0.0, "", true)},
    };
}
