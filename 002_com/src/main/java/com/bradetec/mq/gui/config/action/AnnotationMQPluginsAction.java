package com.bradetec.mq.gui.config.action;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.ITableContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IAnnotationProvider;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.mq.gui.config.routes.DefinitionsPlugin;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.impl.ConfigBeanImpl;

import java.awt.event.ActionEvent;

/**
 * This class implements AnnotationMQPluginsAction action.
 * This action can enter or edit an annotation on this config element.
 */
public class AnnotationMQPluginsAction extends BasicPluginAction
{
    private static final long serialVersionUID = 1L;
    
    //
    // Constructor 
    //
    public AnnotationMQPluginsAction(IConfigPlugin plugin)
    {
        super(plugin, "view.annotation");
    }


    //
    // public interface
    //

    /**
     * This action enters or edits annotation on this issue. 
     * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent actionEvent)
    {
        // A bean, which are we editting the annotation on
        IConfigBean selectedBean = null;
        // The new annotation, obtained from the editor, will eventually set this on the bean
        String newAnnotation = null;
        // The old annotation, taken from the bean
        String oldAnnotation = null;

        // Get the plugin
        IConfigPlugin plugin = (IConfigPlugin)this.getPlugin();
        
        // container book keeping checks and retrevial
        if(plugin.getModel() instanceof ConfigBeanModel) 
        {
            // Get the server, easy handle for reuse
            IConfigBean configBean = (IConfigBean)((ConfigBeanModel)plugin.getModel()).getData();
            IConfigServer server = configBean.getConfigServer();
            // Get the selected element(s) (via the table in the container)
            ITableContentPane table = (ITableContentPane)this.getPlugin().getPluginContentPane();
            // Only a selection of exactly one element is acted on; zero or several selected items
            // fall through to the debug message below.
            Object[] selectedElementArray = (Object[])table.getSelectedItems();
            
            // Bail out if there is NOT precisely one selected
            if(1 == selectedElementArray.length) {
        
                // Cast the selected item back to a ConfigBeanModel (this is how they are encoded
                // in a table in the container
                ConfigBeanModel selectedElementModel = (ConfigBeanModel)selectedElementArray[0];

                // Determine the config type name of the selected element, used to look up
                // the annotation editor
                String storage_type = "MQ_ACCEPTOR_";
                // Falls back to "MQ_ACCEPTOR_" when the selected data is not a ConfigBeanImpl, so
                // the editor lookup always gets a non-null type name from this path.
                IAttributeMap attrs = selectedElementModel.getData();
                if (attrs instanceof ConfigBeanImpl){
                    ConfigBeanImpl impl = (ConfigBeanImpl)attrs;
                    storage_type = impl.getConfigType().getName();
                }
                
                // Turn the selected items into an array of beans
                IConfigBean[] beans = DefinitionsPlugin.convertObjectToConfigBean(server, selectedElementArray);
                // The table holds models, so they are converted to beans against the same config
                // server that will later store the change.
                selectedBean = beans[0];
                
                // Templates and template instances are refused here as well as in isEnabled, so
                // the action stays harmless if invoked while disabled.
                if( this.isTemplate(selectedBean) ) {
                    Helper.logDebugMessage("Attempt to add or edit annotations in a template. Annotations not supported on templates");
                }
                else if ( selectedBean.isPrototypeInstance() ) {
                    Helper.logDebugMessage("Attempt to add or edit annotations in a template instance. Annotations not supported on template instances");
                }
                else {
                    oldAnnotation = selectedBean.getAnnotation();
                    
                    // If the editor fails or is never opened, the old annotation comes back
                    // unchanged and nothing is stored.
                    newAnnotation = openAnnotationEditor(oldAnnotation, storage_type);
                    
                    // Only save to the server if the annotation has changed
                    if( this.annotationsChanged(oldAnnotation,newAnnotation) ) {
                        // The bean is changed before the store; if the store fails, the bean in
                        // memory still carries the new annotation.
                        selectedBean.setAnnotation(newAnnotation);

                        try {
                            // save the changes
                            server.storeConfigElement(selectedBean);
                        } catch (ConfigServiceException e) {
                            // if the save failed, then inform the user of this fact
                            MgmtConsole.getMgmtConsole().notifyMessage(4,
                                "Failed to save new annotations to server: " + AnnotationMQPluginsAction.getNullValidString(newAnnotation), e, true);
                        }
                    }
                }

                }
            else {
                    // Reached for an empty selection as well as for several selected items.
                    String msg = "Zero or more than one element selected. Annotations editor " +
                                 "can only be opened when EXACTLY one item is selected";
                    Helper.logDebugMessage(msg);
            }
        }
    }
    
    /**
     * @param selectedBean the bean to check
     * @return true if the bean is a template
     */
    protected boolean isTemplate(IConfigBean selectedBean) {
        // Any IConfigPrototype counts as a template; template instances are checked separately via
        // isPrototypeInstance.
        return (selectedBean instanceof IConfigPrototype);
    }


    /**
     * @param s the string to print
     * @return the string, or "null" if it is null
     */
    public static final String getNullValidString(String s) {
        // Keeps log and error messages readable when an annotation is absent, e.g. null prints as
        // "null".
        String rc = s;
        if( null == s ) {
            rc = "null";
        }
        return rc;
    }

    /**
     * @param oldAnnotation the annotation before editing
     * @param newAnnotation the annotation returned by the editor
     * @return true if the annotation has changed
     */
    protected boolean annotationsChanged(String oldAnnotation, String newAnnotation) {
        boolean changed = false;             // assume NOT changed

        {
            String msg = "annotations (IN: " + getNullValidString(oldAnnotation) + 
                         ", OUT: " + getNullValidString(newAnnotation) +")";
            Helper.logDebugMessage(msg);
        
            
            // Reference comparison first: two nulls, or the same String object, count as unchanged
            // without calling equals.
            if( oldAnnotation != newAnnotation ) {
                // Null and "" are treated as equal, so clearing an empty annotation to null does
                // not trigger a store.
                if( newAnnotation == null )         // null counts the same as ""
                    changed = !oldAnnotation.equals("");
                else if( oldAnnotation == null )    // null counts the same as ""
                    changed = !newAnnotation.equals("");
                else 
                    changed = !newAnnotation.equals( oldAnnotation );
            }
            
            if( changed ) {
                msg = "Annotations have changed from " + getNullValidString(oldAnnotation) + 
                                     " to " + getNullValidString(newAnnotation);
                Helper.logDebugMessage(msg);
            }
            else {
                msg = "Annotations have NOT changed. Old Value: \"" + getNullValidString(oldAnnotation) + 
                      "\", value from editor:  \"" + getNullValidString(newAnnotation) + "\"";
                Helper.logDebugMessage(msg);
            }
        }
        
        return changed;
    }

    protected String openAnnotationEditor(String oldAnnotation, String storage_type ) {
        // Starts from the old value so every failure or skipped path reports "no change" to the
        // caller.
        String newAnnotation = oldAnnotation;
        try{
            // Get the plugin for this container
            IConfigPlugin plugin = (IConfigPlugin)this.getPlugin();

            String version = plugin.getAttributes().getConfigVersion();
            String guiVersion = plugin.getAttributes().getProductVersion();
            // The provider is looked up by config type together with the config and product
            // versions.
            IAnnotationProvider annotationProvider = (IAnnotationProvider) getPlugin().getPluginContext().getLibrary().getAnnotationProvider(storage_type,version,guiVersion);
                   // This null check comes after the provider lookup, so a null type still reaches
                   // getAnnotationProvider before being reported as a folder.
                   if ( null != storage_type) {
            
                        newAnnotation = annotationProvider.openAnnotationEditor(storage_type, version, guiVersion,oldAnnotation, getContext().getMgmtConsole() );
                   }
                   else {
                       // The type is NULL in implies ID is a folder
                        String msg = "type == null, therefore a Folder, Annotations are not " +
                                     "supported for Folders";
                        Helper.logDebugMessage(msg);
                   }

        }catch (Exception e) {
            // Any failure, including a missing provider, is shown to the user rather than
            // propagated, and the old annotation is returned.
            MgmtConsole mgmt = MgmtConsole.getMgmtConsole();
            
            // display the exception
            mgmt.notifyMessage(4, "Failed to edit annotations.", e, true);  
        }
        return newAnnotation;
    }
    
    
    /**
     * Makes widget sensitive only when there is one item selected and annotations
     * are supported for it
     */
    public boolean isEnabled()
    {
    	IConfigPlugin plugin = (IConfigPlugin)this.getPlugin();
        String version = plugin.getAttributes().getConfigVersion();
        String guiVersion = plugin.getAttributes().getProductVersion();
        
        IConfigBean selectedBean;
        // Anything other than a ConfigBeanModel container disables the action before any table
        // access.
        if(!(plugin.getModel() instanceof ConfigBeanModel)) {
            return false;
        }

        // Get the server, easy handle for reuse
        IConfigServer server = ((IConfigBean)((ConfigBeanModel)plugin.getModel()).getData()).getConfigServer();
        ITableContentPane table = (ITableContentPane)this.getPlugin().getPluginContentPane();
        Object[] selectedElementArray = (Object[])table.getSelectedItems();
        
        if (1 != selectedElementArray.length) {
            return false;
        }

        // A null selected entry would fail the cast and lookup below, so it disables the action.
        if (null == selectedElementArray[0]) {
            return false;
        }

        ConfigBeanModel selectedElementModel = (ConfigBeanModel)selectedElementArray[0];
        String type ="MQ_ACCEPTOR_";
        IAttributeMap attrs = selectedElementModel.getData();
        if (attrs instanceof ConfigBeanImpl){
            ConfigBeanImpl impl = (ConfigBeanImpl)attrs;
            type = impl.getConfigType().getName();
        }
        
        // No provider for this type means annotations cannot be edited, so the action is disabled.
        IAnnotationProvider annotationProvider = (IAnnotationProvider) getPlugin().getPluginContext().getLibrary().getAnnotationProvider(type,version,guiVersion);
        if (null == annotationProvider ) {
            return false;
        } 
        
        IConfigBean[] beans = DefinitionsPlugin.convertObjectToConfigBean(server, selectedElementArray);
        selectedBean = beans[0];
        
        // Enabled only when the provider supports this type and the bean is neither a template nor
        // a template instance, matching the checks in actionPerformed.
        return (annotationProvider.isAnnotationSupported(type, version, guiVersion) &&
        		!isTemplate(selectedBean) && !selectedBean.isPrototypeInstance());

    }
}
