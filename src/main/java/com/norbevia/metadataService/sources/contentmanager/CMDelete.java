package com.norbevia.metadataService.sources.contentmanager;

import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.metadataService.util.logging.ServicePerfMarker;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerDeleteCommand;
import com.norbevia.pogo.util.CROneCookie;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Helper class for performing common CM deletes.
 * 
 */
public class CMDelete {
    protected Element m_bibusHeaderElem;
    protected MDSRVLogUtil m_logUtil = MDSRVLogUtil.getLogUtilInstance();

    /**
     * Constructor
     * 
     * @param bibusHeaderElem <bibusHeader> element for this delete
     * @param cookie Cookie object for this delete - currently unused
     */
    public CMDelete(Element bibusHeaderElem, CROneCookie cookie) {
        m_bibusHeaderElem = bibusHeaderElem;
    }

    /**
     * Performs a delete request to Content Manager for a single target
     * 
     * @param objectClass Object class name string
     * @param target The search path of the object to delete
     * @return true if the object was deleted, false otherwise.
     */
    public boolean deleteObject(String objectClass, String target) {
        // A null or empty target returns true without contacting Content Manager, so nothing to
        // delete counts as success.
        if (target == null || target.length() == 0) {
            return true;
        }

        List<String> targets = new ArrayList<String>();
        targets.add(target);

        return deleteMultipleObjs(objectClass, targets);
    }

    /**
     * Performs a delete request to Content Manager for multiple targets
     * 
     * @param objectClass Object class name string
     * @param targets The list of search paths of objects to delete
     * @return true if all the objects were deleted, false otherwise.
     */
    public boolean deleteMultipleObjs(String objectClass, List<String> targets) {
        // Unlike deleteObject, an empty or null list is rejected here rather than treated as
        // success.
        if (targets == null || targets.isEmpty()) {
            throw new IllegalArgumentException(getClass().getName() + "::deleteMultipleObjs requires a non-empty list of targets");            
        }
        
        ContentManagerDeleteCommand deleteCommand = new ContentManagerDeleteCommand();
        
        // create a new copy of the BIBUS header for this request so that we do not parent the original header
        try {
            for (String target: targets) {
                deleteCommand.addObject(objectClass);
                deleteCommand.setSearchPath(target);
            }
            deleteCommand.setForce(true);
            deleteCommand.setRecursive(true);
            // The clone is detached, so the command receives a parentless copy and the shared
            // header stays where it is, to be reused on every call.
            Element bibusHeaderElem = (Element) m_bibusHeaderElem.clone();
            bibusHeaderElem.detach();
            deleteCommand.setBIBusHeader(bibusHeaderElem); 
            
            ServicePerfMarker perfMarker = new ServicePerfMarker(
                    getClass().getName() + "deleteMultipleObjs, with count of searchPaths:" + targets.size(), 
                    "CALL");
            deleteCommand.execute();
            perfMarker.endPerf();
            
            // A partial delete returns false rather than throwing, so callers must check the
            // result.
            return deleteCommand.getNumObjectsDeleted() == targets.size();
            
        } catch (CommandExecutionException e) {
            // Execution errors are logged and rethrown unchecked; they never surface as a false
            // return.
            m_logUtil.rethrownException(getClass().getName() + 
                    "Error occurring when deleting CM for count of searchPaths: " + targets.size(), e);
            throw new RuntimeException(e);
        }
    }

}
