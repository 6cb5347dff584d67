/*
 * Supplies the translated-string table for the security package as an array of key and
 * TranslatableString pairs returned by getContents. prAccessor passes this class's fully qualified
 * name to PRAccessorUtil.getResource inside a nested holder class, so under Java's class
 * initialization rules the bundle is looked up only on the first getString call and then reused.
 * Each entry pairs a key such as "STR035" with a TranslatableString built from the English text, a
 * source name that is empty or a class name such as "SecurityCache", a number, an empty string and
 * true. Texts containing {0} or {1} are patterns with positional arguments filled in by the
 * caller. Several keys carry identical text, for example "STR006" and "STR050", so lookups depend
 * on the exact key rather than on the wording.
 */
package progress.message.security;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * prBundle implements the ProgressResources to provide access to
 * the translated strings.
 */

public class prBundle extends ProgressResources 
{
        
        /**
         * Takes no arguments, because prAccessor names the bundle only by a class-name string and
         * so has no way to pass constructor values; any added constructor parameters would need a
         * matching change wherever the bundle is created.
         */
        public prBundle()
        {
          // All setup is left to ProgressResources; the message table itself needs no per-instance
          // work because it is a static field initialized once when the class loads.
          super();
        }
        
	/**
	 * Package-private per-instance value, set to 1.0 whenever an instance is created; nothing in
	 * this class reads or changes it afterwards.
	 */
	double versionNumber = 1.0;
	
	/**
	 * Starts as null in every instance; no code in this class assigns it, so any locale handling
	 * relies on other code.
	 */
	Locale theLocale;

	/** Where all the messages are found*/

        public Object[][] getContents()
        {
                // Returns the single static array itself rather than a copy, so every instance and
                // every caller shares the same table; writing into the returned array would change
                // the messages seen by all later lookups. Adding a message means adding a new key
                // and TranslatableString row to the contents array; reusing an existing key would
                // leave two rows with the same key in the table.
                return contents;
        }


        /** The contents to use */

	private static final Object[][] contents = 
{
	{"STR006", new TranslatableString(
"Database objects were removed.",
"",                  //xlat file
51.0,
"",
true)},

	{"STR007", new TranslatableString(
"Creating table Users.",
"",                  //xlat file
41.0,
"",
true)},

	{"STR010", new TranslatableString(
"Creating table Groups.",
"",                  //xlat file
43.0,
"",
true)},

	{"STR011", new TranslatableString(
"not null constraint XXX primary key",
"",                  //xlat file
59.0,
"",
true)},

	{"STR012", new TranslatableString(
"Creating index GrpsIdx.",
"",                  //xlat file
45.0,
"",
true)},

	{"STR013", new TranslatableString(
"GrpsIdx not required for this database instance.",
"",                  //xlat file
70.0,
"",
true)},

	{"STR014", new TranslatableString(
"Creating table UserGrpMapping.",
"",                  //xlat file
54.0,
"",
true)},

	{"STR015", new TranslatableString(
"Creating index UGMapIdx.",
"",                  //xlat file
46.0,
"",
true)},

	{"STR016", new TranslatableString(
"UGMapIdx not required for this database instance.",
"",                  //xlat file
71.0,
"",
true)},

	{"STR017", new TranslatableString(
"Creating table ACL.",
"",                  //xlat file
37.0,
"",
true)},

	{"STR018", new TranslatableString(
"not null constraint XXX primary key",
"",                  //xlat file
59.0,
"",
true)},

	{"STR019", new TranslatableString(
"Creating index ACLIdx.",
"",                  //xlat file
43.0,
"",
true)},

	{"STR020", new TranslatableString(
"ACLIdx not required for this database instance.",
"",                  //xlat file
78.0,
"",
true)},

	{"STR021", new TranslatableString(
"Creating table ACLEntry.",
"",                  //xlat file
46.0,
"",
true)},

	{"STR022", new TranslatableString(
"Creating index ACLEIdx.",
"",                  //xlat file
45.0,
"",
true)},

	{"STR023", new TranslatableString(
"ACLEIdx",
"",                  //xlat file
27.0,
"",
true)},

	{"STR024", new TranslatableString(
"ACLEntry",
"",                  //xlat file
20.0,
"",
true)},

	{"STR025", new TranslatableString(
"PrincipalName",
"",                  //xlat file
30.0,
"",
true)},

	{"STR026", new TranslatableString(
"SubjectName",
"",                  //xlat file
26.0,
"",
true)},

	{"STR027", new TranslatableString(
"ACLEIdx not required for this database instance.",
"",                  //xlat file
70.0,
"",
true)},

	{"STR028", new TranslatableString(
"Creating table UCount.",
"",                  //xlat file
43.0,
"",
true)},

	{"STR029", new TranslatableString(
"UpdateCounter",
"",                  //xlat file
30.0,
"",
true)},

	{"STR030", new TranslatableString(
"Creating table STime.",
"",                  //xlat file
41.0,
"",
true)},

	{"STR031", new TranslatableString(
"Bootstrapping users and policies.",
"",                  //xlat file
56.0,
"",
true)},

	{"STR032", new TranslatableString(
"Administrator",
"",                  //xlat file
30.0,
"",
true)},

	{"STR033", new TranslatableString(
"Administrator",
"",                  //xlat file
30.0,
"",
true)},

	{"STR034", new TranslatableString(
"Security Database initialization is complete.",
"",                  //xlat file
75.0,
"",
true)},

	{"STR035", new TranslatableString(
"Database exception: {0}",
"",                  //xlat file
45.0,
"",
true)},

	{"STR036", new TranslatableString(
"General exception: {0}",
"",                  //xlat file
43.0,
"",
true)},

	{"STR037", new TranslatableString(
"IOException: {0}",
"",                  //xlat file
36.0,
"",
true)},

	{"STR038", new TranslatableString(
"SQL exception: {0}",
"",                  //xlat file
36.0,
"",
true)},

	{"STR041", new TranslatableString(
"recreate => recreate the database objects, overwrite existing",
"",                  //xlat file
84.0,
"",
true)},

	{"STR042", new TranslatableString(
"            database objects if applicable",
"",                  //xlat file
68.0,
"",
true)},

	{"STR043", new TranslatableString(
"delete   => delete the database objects but do not create",
"",                  //xlat file
81.0,
"",
true)},

	{"STR044", new TranslatableString(
"            new database objects",
"",                  //xlat file
52.0,
"",
true)},

	{"STR050", new TranslatableString(
"Database objects were removed.",
"",                  //xlat file
51.0,
"",
true)},

	{"STR051", new TranslatableString(
"Creating table Users.",
"",                  //xlat file
41.0,
"",
true)},

	{"STR052", new TranslatableString(
"UserId",
"",                  //xlat file
24.0,
"",
true)},

	{"STR053", new TranslatableString(
"not null primary key",
"",                  //xlat file
39.0,
"",
true)},

	{"STR054", new TranslatableString(
"Creating index UsersIdx.",
"",                  //xlat file
45.0,
"",
true)},

	{"STR055", new TranslatableString(
"UsersIdx not required for this database instance.",
"",                  //xlat file
70.0,
"",
true)},

	{"STR056", new TranslatableString(
"Creating table Groups.",
"",                  //xlat file
43.0,
"",
true)},

	{"STR057", new TranslatableString(
"Creating index GrpsIdx.",
"",                  //xlat file
45.0,
"",
true)},

	{"STR058", new TranslatableString(
"GrpsIdx not required for this database instance.",
"",                  //xlat file
70.0,
"",
true)},

	{"STR059", new TranslatableString(
"Creating table UserGrpMapping.",
"",                  //xlat file
54.0,
"",
true)},

	{"STR060", new TranslatableString(
"Creating index UGMapIdx1.",
"",                  //xlat file
46.0,
"",
true)},

	{"STR061", new TranslatableString(
"UGMapIdx1 not required for this database instance.",
"",                  //xlat file
71.0,
"",
true)},

	{"STR062", new TranslatableString(
"Creating table ACL.",
"",                  //xlat file
37.0,
"",
true)},

	{"STR063", new TranslatableString(
"Creating index ACLIdx.",
"",                  //xlat file
43.0,
"",
true)},

	{"STR064", new TranslatableString(
"ACLIdx not required for this database instance.",
"",                  //xlat file
78.0,
"",
true)},

	{"STR065", new TranslatableString(
"Creating table ACLEntry.",
"",                  //xlat file
46.0,
"",
true)},

	{"STR066", new TranslatableString(
"Creating index ACLEIdx.",
"",                  //xlat file
45.0,
"",
true)},

	{"STR067", new TranslatableString(
"ACLEIdx",
"",                  //xlat file
27.0,
"",
true)},

	{"STR068", new TranslatableString(
"ACLEntry",
"",                  //xlat file
20.0,
"",
true)},

	{"STR069", new TranslatableString(
"PrincipalName",
"",                  //xlat file
30.0,
"",
true)},

	{"STR070", new TranslatableString(
"SubjectName",
"",                  //xlat file
26.0,
"",
true)},

	{"STR071", new TranslatableString(
"ACLEIdx not required for this database instance.",
"",                  //xlat file
70.0,
"",
true)},

	{"STR072", new TranslatableString(
"Creating table UCount.",
"",                  //xlat file
43.0,
"",
true)},

	{"STR073", new TranslatableString(
"Creating table STime.",
"",                  //xlat file
41.0,
"",
true)},

	{"STR074", new TranslatableString(
"Bootstrapping users and policies.",
"",                  //xlat file
56.0,
"",
true)},

	{"STR075", new TranslatableString(
"Administrator",
"",                  //xlat file
30.0,
"",
true)},

	{"STR076", new TranslatableString(
"Administrator",
"",                  //xlat file
30.0,
"",
true)},

	{"STR077", new TranslatableString(
"Security Database initialization is complete.",
"",                  //xlat file
75.0,
"",
true)},

	{"STR078", new TranslatableString(
"Database exception: {0}",
"",                  //xlat file
45.0,
"",
true)},

	{"STR079", new TranslatableString(
"General exception: {0}",
"",                  //xlat file
43.0,
"",
true)},

	{"STR080", new TranslatableString(
"IOException: {0}",
"",                  //xlat file
36.0,
"",
true)},

	{"STR081", new TranslatableString(
"SQL exception: {0}",
"",                  //xlat file
36.0,
"",
true)},

	{"STR084", new TranslatableString(
"recreate => create the database objects, overwrite existing",
"",                  //xlat file
84.0,
"",
true)},

	{"STR085", new TranslatableString(
"            database objects if applicable",
"",                  //xlat file
68.0,
"",
true)},

	{"STR086", new TranslatableString(
"delete   => delete the database objects but do not create",
"",                  //xlat file
81.0,
"",
true)},

	{"STR087", new TranslatableString(
"            new database objects",
"",                  //xlat file
52.0,
"",
true)},

	{"STR089", new TranslatableString(
"Warning: attempt to set ACL on invalid subject: {0}",
"NewAclEntryEvent", //xlat file
74.0,
"",
true)},

	{"STR096", new TranslatableString(
"Unable to access local security store: {0}",
"SecurityBean",        //xlat file
75.0,
"",
true)},

	{"STR097", new TranslatableString(
"Unable to access local security store: {0}",
"SecurityBean",        //xlat file
75.0,
"",
true)},

	{"STR098", new TranslatableString(
"Error reading security event message: {0}",
"SecurityBean",        //xlat file
68.0,
"",
true)},

	{"STR099", new TranslatableString(
"Exception returned by SecurityBean: {0}",
"SecurityBean",        //xlat file
70.0,
"",
true)},

	{"STR100", new TranslatableString(
"SecurityBean:",
"SecurityBean",        //xlat file
36.0,
"",
true)},

	{"STR101", new TranslatableString(
"Exception handling security admin message to {0}: {1}",
"SecurityBean",        //xlat file
77.0,
"",
true)},

	{"STR102", new TranslatableString(
"Warning: received security admin message with unrecognized subject: ",
"SecurityBean",        //xlat file
91.0,
"",
true)},

	{"STR103", new TranslatableString(
"SecurityBean: error replying to in-doubt transaction request: {0}",
"SecurityBean",        //xlat file
98.0,
"",
true)},

	{"STR104", new TranslatableString(
"group {0}",
"SecurityBean",
22.0,
"",
true)},

	{"STR105", new TranslatableString(
"SecurityCache exception creating user {0}: {1}",
"SecurityCache",        //xlat file
76.0,
"",
true)},

	{"STR106", new TranslatableString(
"Error removing user ",
"SecurityCache",        //xlat file
39.0,
"",
true)},

	{"STR107", new TranslatableString(
" from group ",
"SecurityCache",        //xlat file
28.0,
"",
true)},

	{"STR108", new TranslatableString(
"group {0}",
"SecurityCache",
22.0,
"",
true)},

	{"STR109", new TranslatableString(
"user {0}",
"SecurityCache",
20.0,
"",
true)},

	{"STR110", new TranslatableString(
"group {0}",
"SecurityCache",
22.0,
"",
true)},

	{"STR111", new TranslatableString(
"user {0}",
"SecurityCache",
20.0,
"",
true)},

	{"STR112", new TranslatableString(
"Warning: received security update out of sequence: ",
"SecurityCache",        //xlat file
74.0,
"",
true)},

	{"STR133", new TranslatableString(
"Invalid security event type: {0}",
"SecurityEvent",        //xlat file
54.0,
"",
true)},

	{"STR134", new TranslatableString(
"Warning: attempt to set QOP on invalid subject: {0}",
"SetQOPEvent",
74.0,
"",
true)},

	{"STR135", new TranslatableString(
"Warning: attempt to set ACL on invalid subject: {0}",
"UpdateAclEntryEvent", //xlat file
74.0,
"",
true)},

	{"STR136", new TranslatableString(
"Cannot create new database tables; Tables for broker {0} already exist",
"",                  //xlat file
85.0,
"",
true)},

	{"STR137", new TranslatableString(
"create   => create the database objects",
"",                  //xlat file
45.0,
"",
true)},

	{"STR138", new TranslatableString(
"Creating table SecDBVer.",
"",                  //xlat file
45.0,
"",
true)},

	{"STR139", new TranslatableString(
"Creating index UGMapIdx2.",
"",                  //xlat file
46.0,
"",
true)},

	{"STR140", new TranslatableString(
"UGMapIdx2 not required for this database instance.",
"",                  //xlat file
71.0,
"",
true)},

	{"STR141", new TranslatableString(
"SecurityCache exception updating acl for user {0}: {1}",
"SecurityCache",        //xlat file
76.0,
"",
true)},

	{"STR142", new TranslatableString(
"Warning: attempt to remove ACL from invalid subject: {0}",
"DelAclEntryEvent",
80.0,
"",
true)},

	{"OBJS_UPGRADED", new TranslatableString(
"Database objects were upgraded.",
"SecurityDatabase",
60.0,
"",
true)}
};

}  // end of prBundle
