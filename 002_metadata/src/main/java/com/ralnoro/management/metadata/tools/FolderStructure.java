package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.FolderAdminInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.FolderUtil;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.RootFolderInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;
import com.ralnoro.services.util.Names;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Analyze tool that validates and repairs the metadata folder structure of a repository.
 */
public class FolderStructure extends AbstractToolImpl {
	// Object errors
	private static final int	OBJECT_DUPLICATE				= 1;
	private static final int	OBJECT_INVALID_NAME				= 2;
	private static final int	OBJECT_MISSING_NAME				= 4;
	private static final int	OBJECT_MISSING_PUBLICTYPE		= 8;
	private static final int	OBJECT_INVALID_REPOS			= 16;
	private static final int	OBJECT_MULTIPLE_PARENTS			= 32;
	private static final int	OBJECT_INVALID_PARENT			= 64;
	private static final int	OBJECT_ORPHAN_FOLDER			= 128;

	// System errors
	private static final int	SYSTEM_MISSING_ROOT				= 1;
	private static final int	SYSTEM_MULTIPLE_ROOTS			= 2;
	private static final int	SYSTEM_INVALID_ROOT_PUBLICTYPE	= 4;
	private static final int	SYSTEM_CUSTOM_MISSING_TOPLEVEL	= 8;
	private static final int	SYSTEM_CUSTOM_MULTIPLE_TOPLEVEL	= 16;

	/** Resource bundle. */
	protected static WAdminResource				bundle				= new WAdminResource(FolderStructure.class);											// i18n $NON-NLS-1$

	/** Analyze tool name. */
	private static final String					TOOLNAME			= bundle.getString("FolderStructure.tool.name");													// i18n $NON-NLS-1$

	/** Folder template. */
	private static final String					FOLDER_TEMPLATE		= "<Templates><Tree><ParentTree/><SoftwareComponents/></Tree></Templates>";											// i18n	$NON-NLS-1$

	/** Path separator. */
	private static final char					PATH_SEPARATOR		= '/';

	/** Factory instance. */
	static AnalyzeTool							_factoryInstance;

	/** Server. */
	private ServerInterface						_server;

	/** Root node of folder structure. */
	private TreeNode							_rootNode;

	/** Object node cache. */
	private Map									_objectNodeCache	= new HashMap(100);

	/** List of objects needing repairs. */
	private List								_objectRepairList	= new ArrayList();

	/** Short repository ID used in object validation. */
	private String								_shortReposID		= "";																									// i18n	$NON-NLS-1$

	/** Bitwise flag used to determine which Foundation repository repairs. */
	private int									_systemRepairType	= 0;

	/** Count of errors encountered. */
	private int									_errorCount			= 0;

	/** Count of warnings generated. */
	private int									_warningCount		= 0;

	/** Count of objects that couldn't be repaired. */
	private int									_objectRepairFailedCount;

	/**
	 * Gets a new instance of the AnalyzeTool
	 * 
	 * @return an AnalyzeTool implementation
	 */
	public static AnalyzeTool getInstance() {
		// This shared instance has a null repository, so it can only create tools; analyze refuses
		// to run on it.
		if (null == _factoryInstance)
			_factoryInstance = new FolderStructure(null, null);

		return _factoryInstance;
	}

	/**
	 * Constructor.
	 */
	private FolderStructure(OMIRepositoryInterface reposInterface, Log log) {
		super(reposInterface, log);
	}

	/**
	 * Creates a new instance for the given repository and log.
	 */
	public AnalyzeTool newInstance(OMIRepositoryInterface reposInterface, Log log) {
		return new FolderStructure(reposInterface, log);
	}

	/**
	 * Returns tool description.
	 * 
	 * @return tool description
	 */
	public String getDescription() {
		return bundle.getString("FolderStructure.tool.desc"); // i18n $NON-NLS-1$
	}

	/**
	 * Returns the mnemonic name for this analyze tool.
	 * 
	 * @return name of the analyze tool
	 */
	public String getMnemonic() {
		return "FoldStruct";
	}

	/**
	 * Returns the name of this analyze tool.
	 * 
	 * @return name of the analyze tool
	 */
	public String getName() {
		return TOOLNAME;
	}

	/**
	 * Returns the group name that to be used by UI applications to organize the analyze tools into collections.
	 * 
	 * @return group name of the analyze tool
	 */
	public String getGroup() {
		return "Usage"; // i18n $NON-NLS-1$
	}

	/**
	 * Does this tool support repair functionality.
	 * 
	 * @return boolean true or false
	 */
	public boolean isRepairSupported() {
		return true;
	}

	/**
	 * Returns the short repository id to be used in object validation.
	 * 
	 * @param id Full object ID value.
	 * @return Short repository ID.
	 */
	private String getShortRepositoryID(String id) {
		// Object IDs begin with the eight-character repository part, so the first eight characters
		// identify the containing repository. An ID shorter than eight characters throws.
		return (null == id ? null : id.substring(0, 8));
	}

	/**
	 * Returns the full repository ID of the repository containing an object.
	 * 
	 * @param id Full object ID value.
	 * @return Full repository ID.
	 */
	private String getRepositoryID(String id) {
		// Rebuilds a full repository ID in the same prefix-dot-short form that analyze strips down
		// with substring(9).
		return (null == id ? null : "A0000001." + id.substring(0, 8)); // i18n $NON-NLS-1$
	}

	/**
	 * Logs information message.
	 * 
	 * @param msg Message text
	 */
	private void logInfo(String msg) {
		_log.info(msg);
	}

	/**
	 * Logs warning message.
	 * 
	 * @param msg Message text
	 */
	private void logWarning(String msg) {
		_warningCount++;
		// The warning bit 2 and the error bit 8 in _rc add up, so a run with both ends with _rc of
		// 10.
		_rc |= 2;
		_log.warn(msg);
	}

	/**
	 * Logs error message.
	 * 
	 * @param msg Message text
	 */
	private void logError(String msg) {
		_errorCount++;
		_rc |= 8;
		_log.error(msg);
	}

	/**
	 * Increment the count of objects that couldn't be repaired.
	 * 
	 */
	private void incrementObjectRepairFailedCount() {
		_objectRepairFailedCount++;
	}

	/**
	 * Return the count of objects that couldn't be repaired.
	 * 
	 * @return count of failed object repairs
	 */
	private int getObjectRepairFailedCount() {
		return _objectRepairFailedCount;
	}

	/**
	 * Set the the type of foundation repository repair to be done.
	 * 
	 * @param type Type to be added to bitwise repair indicator.
	 */
	private void setSystemRepairType(int type) {
		_systemRepairType |= type;
	}

	/**
	 * Set flag on this node to indicate that it needs repairing.
	 * 
	 * @param objectNode Metadata object to be repaired.
	 */
	private void setObjectToRepair(TreeNode objectNode) {
		_objectRepairList.add(objectNode);
	}

	/**
	 * Is the defined object repair needed.
	 * 
	 * @param enumValue The bitwise repair value.
	 * @param bitValue The bitvalue of the repair test.
	 */
	private boolean isRepairNeeded(int enumValue, int bitValue) {
		// A nonzero AND means the flag is present. All the flags are small positive powers of two,
		// so the > 0 test holds.
		return ((enumValue & bitValue) > 0);
	}

	/**
	 * Analyzes the folder structure of the default repository. Foundation, custom and project repositories are
	 * supported.
	 * 
	 * @throws ServiceException
	 */
	public void analyze() throws ServiceException {
		if (_repository == null) {
			throw new IllegalStateException("This method cannot be called on a factory instance.");
		}

		try {
			_warningCount = 0;
			_errorCount = 0;
			_rc = 0;
			// What an earlier analysis found is dropped.
			_objectNodeCache.clear();
			_objectRepairList.clear();
			_systemRepairType = 0;
			_objectRepairFailedCount = 0;
			_isRepairNeeded = false;

			_server = _repository.getServer();
			String type = _repository.getRepositoryType();
			// Only foundation, custom and project repositories are analyzed; any other type is
			// reported as an error without a scan.
			if (!"FOUNDATION".equalsIgnoreCase(type) && !"CUSTOM".equalsIgnoreCase(type) && !"PROJECT".equalsIgnoreCase(type)) {
				logError(bundle.getString("FolderStructure.InvalidReposType.txt"));
				return;
			}

			String id = _repository.getDefaultRepositoryId();
			if (null == id) {
				logError(bundle.formatString("FolderStructure.InvalidReposID.fmt.txt", _repository.getDefaultRepositoryName()));
				return;
			}

			// Drop the first nine characters of the default repository ID, a fixed-width prefix
			// plus the dot, leaving the short ID that is compared against the first eight
			// characters of object IDs.
			_shortReposID = id.substring(9);
			createObjectStore();
			validateFolderStructure();

			// The counters are reset at the start of analyze, so this summary covers this run
			// only.
			if (_warningCount > 0 || _errorCount > 0)
				_log.info(bundle.formatString("FolderStructure.Analyze.FoundErrors.fmt.txt", new Integer(_warningCount), new Integer(_errorCount)));
		} catch (MdException me) {
			throw new ServiceException(me);
		} catch (OutOfMemoryError er) {
			logError(bundle.getString("FolderStructure.Analyze.OutOfMemory.txt"));
		} catch (RemoteException re) {
			throw new ServiceException(re);
		} finally {
			releaseObjectStore();
			// Repair is marked as needed when any object was queued or any system flag was set,
			// even if the analysis stopped part way.
			if (_objectRepairList.size() > 0 || _systemRepairType > 0)
				_isRepairNeeded = true;
		}
	}

	/**
	 * Validate the folder structure of the default Foundation repository.
	 * 
	 * @throws ServiceException
	 */
	private void validateFolderStructure() throws ServiceException, MdException, RemoteException {
		// Validate the root software component.
		SoftwareComponent swComp = validateRootFolderSettings();

		// Only try to validate the folders if we found the root.
		if (null != swComp) {
			validateFolders(swComp);
		}
	}

	/**
	 * Validate the singular Software Component object.
	 * 
	 * @return SoftwareComponent The Software Component object or a null if it could not be found.
	 * @throws MdException
	 * @throws RemoteException
	 */
	private SoftwareComponent validateRootFolderSettings() throws MdException, RemoteException {
		List rSWList = FolderStructureUtil.getRootFolders(_repository.getDefaultRepositoryId(), _factory, _store);

		// There should be one and only one SoftwareComponent associated with
		// each foundation repository.
		String type = _repository.getRepositoryType();
		if (!"FOUNDATION".equalsIgnoreCase(type) && !"CUSTOM".equalsIgnoreCase(type)) {
			// A project repository must have no root SoftwareComponent; finding one aborts the
			// analysis with an exception.
			if ("PROJECT".equalsIgnoreCase(type) && null != rSWList && rSWList.size() > 0)
				throw new MdException(bundle.formatString("FolderStructure.Analyze.ProjectReposWithSoftwareComponent.fmt.txt", _repository.getDefaultRepositoryName()));
		} else {
			if (null == rSWList || rSWList.size() == 0) {
				logError(bundle.getString("FolderStructure.Analyze.SoftwareComponentNotFound.txt"));
				return null;
			} else if (rSWList.size() > 1) {
				logError(bundle.getString("FolderStructure.Analyze.MultipleSoftwareComponents.txt"));
				return null;
			} else {
				SoftwareComponent swComp = (SoftwareComponent) (rSWList.get(0));
				// A root whose public type is not RootFolder is still returned, so the folder walk
				// goes on while the type fix waits for repair.
				if (!"RootFolder".equalsIgnoreCase(swComp.getPublicType())) {
					setSystemRepairType(SYSTEM_INVALID_ROOT_PUBLICTYPE);
					if ("CUSTOM".equalsIgnoreCase(type))
						logWarning(bundle.formatString("FolderStructure.Analyze.CustomInvalidRootType.txt", _repository.getDefaultRepositoryName()));
					else
						logWarning(bundle.getString("FolderStructure.Analyze.InvalidRootType.txt"));
				}

				return swComp;
			}
		}

		return null;
	}

	/**
	 * Validate folders found within the custom or foundation repository.
	 * 
	 * @param swComp SoftwareComponent object
	 * @throws ServiceException
	 */
	private void validateFolders(SoftwareComponent swComp) throws ServiceException, MdException, RemoteException {

		_rootNode = new TreeNode(swComp.getName(), "RootFolder", "SoftwareComponent", swComp.getId()); // i18n
																										// $NON-NLS-1$

		// Validate the top level folder structure for the repository. A custom
		// repository must have exactly one top level folder.
		String reposType = _repository.getRepositoryType();

		Map rTopFolders = FolderStructureUtil.getTopLevelFolders(_factory, swComp.getId());
		List topList = (List) rTopFolders.get("SoftwareTrees");
		int topFolderCount = (null == topList ? 0 : topList.size());
		if (0 == topFolderCount) {
			if ("FOUNDATION".equalsIgnoreCase(reposType)) {
				logWarning(bundle.getString("FolderStructure.Analyze.NoTopLevelFolders.txt"));
			} else if ("CUSTOM".equalsIgnoreCase(reposType)) {
				setSystemRepairType(SYSTEM_CUSTOM_MISSING_TOPLEVEL);
				logWarning(bundle.formatString("FolderStructure.Analyze.Custom.NoTopLevelFolders.fmt.txt", _repository.getDefaultRepositoryName()));
			}
		} else {
			// Multiple top-level folders in a custom repository are logged as an error and stop
			// the walk; SYSTEM_CUSTOM_MULTIPLE_TOPLEVEL is never set here.
			if ("CUSTOM".equalsIgnoreCase(reposType) && topFolderCount > 1) {
				logError(bundle.formatString("FolderStructure.Analyze.Custom.MultipleTopLevelFolders.fmt.txt", _repository.getDefaultRepositoryName()));
				return;
			}

			// Loop through each top level folder and recursively validate the
			// tree structure.
			for (int i = 0; i < topFolderCount; i++) {
				Map topFolder = (Map) topList.get(i);
				String topID = (String) topFolder.get("Id");
				// Top-level folders whose ID belongs to another repository are skipped, so only
				// this repository's folder tree is walked.
				if (_shortReposID.equalsIgnoreCase(getShortRepositoryID(topID))) {
					Map folderDetails = FolderStructureUtil.getFolderContents(_factory, topID);
					validateFolder(_rootNode, folderDetails);
				}
			}

			// Check for orphan and invalid folders that do not exist within the folder
			// structure.
			checkForInvalidFolders(_rootNode);
			logInfo(bundle.formatString("FolderStructure.Analyze.NumObjects.fmt.txt", new Integer(_objectNodeCache.size())));
		}
	}

	/**
	 * Validates a folder node and it underlying members.
	 * 
	 * @param parentNode TreeNode parentNode
	 * @param folderNode Map mapped attributes returned from the getMetadata
	 * @throws ServiceException
	 */
	private void validateFolder(TreeNode parentNode, Map folderNode) throws ServiceException, RemoteException {

		TreeNode rootNode = validateFolderMember(parentNode, folderNode);
		if (null == rootNode)
			return;

		String rootFolderId = rootNode.getObjectID();
		List list = (List) folderNode.get("SubTrees");
		if (null != list) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				Map subFolderNode = (Map) list.get(i);
				String subFolderId = (String) subFolderNode.get("Id");

				// Skip a subfolder that refers back to this folder.
				if (!rootFolderId.equalsIgnoreCase(subFolderId))
					validateFolder(rootNode, subFolderNode);
			}
			// Clear the consumed association lists to release memory on large trees; the analyze
			// method also catches OutOfMemoryError.
			list.clear();
		}

		list = (List) folderNode.get("Members");
		if (null != list && list.size() > 0) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				Map objectNode = (Map) list.get(i);
				validateFolderMember(rootNode, objectNode);
			}
			list.clear();
		}
	}

	/**
	 * Validates the attributes of a folder member node. It also adds the node to the tree structure.
	 * 
	 * @param parentNode TreeNode parent node
	 * @param currentNodeMap Attributes returned from the getMetadata call.
	 * @return TreeNode The new node, or null if the member was incomplete or was already seen under another parent.
	 * @throws ServiceException
	 */
	private TreeNode validateFolderMember(TreeNode parentNode, Map currentNodeMap) throws ServiceException, RemoteException {
		String objectID = (String) currentNodeMap.get("Id");
		String objectType = (String) currentNodeMap.get("MetadataObjectType");
		if (null == objectID || null == objectType || null == parentNode)
			return null;

		if (_objectNodeCache.containsKey(objectID)) {
			// Found an object that has multiple parents.
			TreeNode oldNode = (TreeNode) (_objectNodeCache.get(objectID));
			// Warn and queue the repair only on the second sighting; later sightings just raise
			// the count, so one object yields one warning and one repair entry.
			if (oldNode.getObjectCount() == 1) {
				oldNode.setRepairType(OBJECT_MULTIPLE_PARENTS);
				setObjectToRepair(oldNode);

				TypeDescriptorInterface info = _server.getTypeDescriptor(oldNode.getType());
				StringBuilder displayPath = new StringBuilder();
				try {
					List folderList = getObjectPaths(objectType, objectID);
					Iterator it = folderList.iterator();
					while (it.hasNext()) {
						displayPath.append("\r\n\t");
						displayPath.append('\"').append((String) it.next()).append('\"');
					}
				} catch (Exception e) {
					displayPath.append("Unknown");
				}

				logWarning(bundle.formatString("FolderStructure.Analyze.MultipleParentFolders.fmt.txt"
				// Type
						, null == info ? objectType : info.getLabel()
						// Name
						, oldNode.getName()
						// Folder path locations where object is found.
						, displayPath.toString()));
			}

			// Count this occurrence so the object is only flagged once.
			oldNode.incrementCount();
			// A repeated object gets no new node and is not walked again, so its subtree and
			// members are validated only under the first parent seen.
			return null;
		}

		String name = (String) currentNodeMap.get("Name");

		String publicType = (String) currentNodeMap.get("PublicType");
		String path = getDisplayPathForNode(parentNode, name);
		TreeNode node = new TreeNode(name, publicType, objectType, objectID);

		// Add this object to the node cache.
		_objectNodeCache.put(objectID, node);

		try {

			if (_log.isDebugEnabled())
				_log.debug(new StringBuffer("Analyzing \"").append(path).append('"').toString()); // i18n $NON-NLS-1$

			if (null == publicType || publicType.length() == 0) {
				node.setRepairType(OBJECT_MISSING_PUBLICTYPE);
				logWarning(bundle.formatString("FolderStructure.Analyze.MissingPublicType.fmt.txt", path, objectType));
				// Returning early still runs the finally block, so the node is queued for repair;
				// such a node is not added to the parent's children and so takes no part in
				// duplicate checks.
				return node;
			}

			TypeDescriptorInterface info = _server.getTypeDescriptor(publicType);
			String objectTypeLabel;
			if (null == info)
				objectTypeLabel = publicType;
			else
				objectTypeLabel = info.getLabel();

			// Check to see if the name is null.
			if (null == name || name.length() == 0) {
				node.setRepairType(OBJECT_MISSING_NAME);
				logWarning(bundle.formatString("FolderStructure.Analyze.MissingName.fmt.txt", objectTypeLabel, parentNode.getDisplayPath()));
				return node;
			}

			// Check for an invalid name.
			if (!Names.validateOMRObjectName(name, false)) {
				node.setRepairType(OBJECT_INVALID_NAME);
				logWarning(bundle.formatString("FolderStructure.Analyze.InvalidName.fmt.txt", objectTypeLabel, path));
				return node;
			}

			// Check for duplicates. Use case insensitive compare. Add node if not duplicate.
			boolean unique = isUnique(parentNode, name, publicType);
			if (unique)
				parentNode.addChild(node);
			else {
				node.setRepairType(OBJECT_DUPLICATE);
				logWarning(bundle.formatString("FolderStructure.Analyze.DuplicateObject.fmt.txt", objectTypeLabel, name, parentNode.getDisplayPath()));
			}

			// Check for incorrect repository
			if (!_shortReposID.equalsIgnoreCase(getShortRepositoryID(objectID))) {
				// Only the topmost object in a foreign repository is flagged; moving it takes its
				// descendants along, so they are only logged at debug level.
				if (isRepairNeeded(parentNode.getRepairType(), OBJECT_INVALID_REPOS)) {
					// If we are a child of an incorrect repository don't flag ourselves as needing repairs. Just log
					// that this object is here too.
					if (_log.isDebugEnabled())
						_log.debug(new StringBuffer("Found object contained in wrong repository: ").append(node.getDisplayPath()).toString()); // i18n
																																		// $NON-NLS-1$

				} else {
					node.setRepairType(OBJECT_INVALID_REPOS);
					logWarning(bundle.formatString("FolderStructure.Analyze.IncorrectRepository.fmt.txt", objectTypeLabel, path));
				}
			}

			// Loop condition check. Check to see if we found a folder whose
			// object ID is the same as our parent.
			if (node.isFolder() && objectID.equals(parentNode.getObjectID())) {
				node.setRepairType(OBJECT_INVALID_PARENT);
				logWarning(bundle.formatString("FolderStructure.Analyze.InvalidParent.fmt.txt", path));
			}

			return node;

		} finally {
			// Queue the node for repair if any problem was found.
			if (node.isRepairNeeded())
				setObjectToRepair(node);

		}
	}

	/**
	 * Check for invalid folders that aren't associated with the folder structure. Either orphan folders that have no
	 * parent folder or Software Component association, or folders that are wrongly associated to themselves as a
	 * parent.
	 * 
	 * @param root Root node of the folder structure.
	 * @throws MdException
	 * @throws RemoteException
	 */
	private void checkForInvalidFolders(TreeNode root) throws MdException, RemoteException {
		if (_log.isDebugEnabled())
			_log.debug("Scanning for invalid folder associations"); // i18n $NON-NLS-1$

		List list = FolderStructureUtil.getAllFolders(_factory, _repository.getDefaultRepositoryId());
		if (null != list) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Map map = (Map) it.next();
				String folderID = (String) map.get("Id");
				// A folder already in the cache was reached from the root during the walk and
				// needs no further check.
				if (null != folderID && !_objectNodeCache.containsKey(folderID)) {
					// Couldn't find our ID in the object cache so test to see if we are an orphaned
					// folder or a folder that has an invalid parent assignment.
					Map status = FolderStructureUtil.getFolderDetails(_factory, folderID);
					List treeList = (List) status.get("ParentTree");
					if (null != treeList && treeList.size() > 0) {
						Map tree = (Map) treeList.get(0);
						String pID = (String) tree.get("Id");
						// Only the first parent is compared, so a self-parented folder is detected
						// only when it is listed first.
						if (folderID.equalsIgnoreCase(pID)) {
							// Found our object ID. Our parent is ourselves.
							String name = (String) status.get("Name");
							TreeNode badNode = new TreeNode(name, "Folder", "Tree", folderID);
							badNode.setRepairType(OBJECT_INVALID_PARENT);
							setObjectToRepair(badNode);
							logWarning(bundle.formatString("FolderStructure.Analyze.InvalidParent.fmt.txt", name));
						}
					} else {
						treeList = (List) status.get("SoftwareComponents");
						// A folder with no parent but attached to a SoftwareComponent is a
						// top-level folder, not an orphan.
						if (null != treeList && treeList.size() != 0)
							continue;

						String name = (String) status.get("Name");

						// Orphan folder
						TreeNode badNode = new TreeNode(name, "Folder", "Tree", folderID);
						badNode.setRepairType(OBJECT_ORPHAN_FOLDER);
						setObjectToRepair(badNode);
						logWarning(bundle.formatString("FolderStructure.Analyze.OrphanFolder.fmt.txt", name, folderID));
					}
				}
			}
		}
	}

	/**
	 * Repair the invalid metadata and foundation repository structures discovered during the analyze() method. Logging
	 * for this method consists of the following types of messages:
	 * <ul>
	 * <li>Foundation repository object repairs that are not related to metadata objects.</li>
	 * <li>Name repair operations</li>
	 * <li>Duplicate repairs</li>
	 * <li>Objects that needed repair but the repair failed.</li>
	 * </ul>
	 * 
	 * @throws ServiceException
	 */
	public void repair() throws ServiceException {
		// An _rc of -1 means analyze has not run yet, so repair runs it first; otherwise the
		// previous analysis results are reused and only the return code is reset.
		if (_rc == -1)
			this.analyze();
		else
			_rc = 0;

		try {
			if (!_isRepairNeeded) {
				_log.info(bundle.formatString("FolderStructure.Repair.NoRepairRequired.fmt.txt", _repository.getDefaultRepositoryName()));
				return;
			}
			// This repair takes what the analysis found; another one needs a new analysis.
			_isRepairNeeded = false;

			createObjectStore();
			_server = _repository.getServer();
			// System repairs run before object repairs, so a missing custom top-level folder
			// exists before objects are moved or renamed.
			if (_systemRepairType > 0)
				repairSystem();

			if (null == _objectRepairList || _objectRepairList.size() <= 0)
				return;

			Iterator iter = _objectRepairList.iterator();
			while (iter.hasNext()) {
				TreeNode node = (TreeNode) iter.next();
				repairObject(node);
			}

			if (getObjectRepairFailedCount() > 0) {
				_rc |= 2;
				_log.warn(bundle.formatString("FolderStructure.Repair.FailedCount.fmt.txt", new Integer(getObjectRepairFailedCount())));
			}
		} catch (OutOfMemoryError oome) {
			logError(bundle.getString("FolderStructure.Repair.OutOfMemory.txt"));
		} catch (ServiceException se) {
			throw se;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			releaseObjectStore();
		}
	}

	/**
	 * Used to perform foundation repository repairs as specified by the bitwise _systemRepairType value. This is not
	 * for fixing objects.
	 * 
	 * @throws ServiceException
	 */
	private void repairSystem() throws ServiceException, RemoteException {
		try {
			List swTrees = FolderStructureUtil.getRootFolders(_repository.getDefaultRepositoryId(), _factory, _store);
			SoftwareComponent swComp = null;
			if (null != swTrees && swTrees.size() > 0)
				swComp = (SoftwareComponent) (swTrees.get(0));

			// These flags are never set in analyze, and there is no repair for them even when they
			// are set.
			if (isRepairNeeded(_systemRepairType, SYSTEM_MISSING_ROOT)) {
				// Not repaired.
			}

			if (isRepairNeeded(_systemRepairType, SYSTEM_MULTIPLE_ROOTS)) {
				// Not repaired.
			}

			if (isRepairNeeded(_systemRepairType, SYSTEM_CUSTOM_MISSING_TOPLEVEL)) {
				// Only custom repositories get a top level folder added.
				RootFolderInterface rootFolder = _server.getRootFolder();
				if (rootFolder instanceof FolderAdminInterface) {
					logInfo(bundle.getString("FolderStructure.Repair.MissingCustomFolder.txt"));

					String name = FolderUtil.makeValidFolderName(_repository.getDefaultRepositoryName(), rootFolder, null);
					FolderInterface newFolder = ((FolderAdminInterface) rootFolder).createTopLevelFolder(_repository, name);
					if (null != newFolder) {
						// Save the new folder.
						newFolder.update();
						logInfo(bundle.formatString("FolderStructure.Repair.MissingCustomFolder2.fmt.txt", getObjectDisplayPath(newFolder)));
					}
				}
			}

			if (isRepairNeeded(_systemRepairType, SYSTEM_CUSTOM_MULTIPLE_TOPLEVEL)) {
				// Not repaired.
			}

			if (isRepairNeeded(_systemRepairType, SYSTEM_INVALID_ROOT_PUBLICTYPE)) {
				logInfo(bundle.getString("FolderStructure.Repair.InvalidRootType.txt"));
				// swComp is null when no root was found, but this flag is set only after exactly
				// one root was found during analyze.
				FolderStructureUtil.repairInvalidRootFolderType(swComp);
			}
		} catch (MdException me) {
			throw new ServiceException(me);
		}
	}

	/**
	 * Repairs an object found during analyze.
	 * 
	 * @param node TreeNode object with the type of repair identified.
	 * @throws ServiceException
	 */
	private void repairObject(TreeNode node) throws ServiceException, RemoteException {
		String objectType = node.getType();
		int objectRepairType = node.getRepairType();

		try {
			// Fetch our actual object
			MetadataInterface object = fetchObject(node);
			if (null == object)
				return;

			TypeDescriptorInterface info = object.getTypeDescriptor();
			if (null == info || null == info.getType() || info.getType().length() == 0) {
				incrementObjectRepairFailedCount();
				return;
			}

			objectType = info.getLabel();

			// Fix Missing name. Use generated name.
			if (isRepairNeeded(objectRepairType, OBJECT_MISSING_NAME)) {
				// Create a non-null name and the call the repair code to verify if it is valid. If
				// not fix it.
				object.setName(bundle.getString("FolderStructure.Repair.Unnamed.txt"));
				makeValidObjectName(object);
				logInfo(bundle.formatString("FolderStructure.Repair.MissingName.fmt.txt", objectType, object.getName()));
			}

			// Check for invalid name and repair.
			if (isRepairNeeded(objectRepairType, OBJECT_INVALID_NAME)) {
				// Rename only if the name is still invalid.
				String oldName = object.getName();
				// An earlier step in this method may already have produced a valid name, so only
				// rename again if the name is still invalid.
				if (!Names.validateOMRObjectName(oldName, false)) {
					makeValidObjectName(object);
					logInfo(bundle.formatString("FolderStructure.Repair.ObjectRename.fmt.txt", objectType, oldName, object.getPathUrl().getDisplayPath()));
				}
			}

			// Check for object with the same name in the same folder. Repair by
			// giving it a unique name.
			if (isRepairNeeded(objectRepairType, OBJECT_DUPLICATE)) {
				String oldName = object.getName();
				makeValidObjectName(object);
				logInfo(bundle.formatString("FolderStructure.Repair.DuplicateObject.fmt.txt", objectType, oldName, object.getPathUrl().getDisplayPath()));
			}

			// Check for object in wrong repository. Folders and other objects
			// use different parent associations.
			if (isRepairNeeded(objectRepairType, OBJECT_INVALID_REPOS)) {
				CMetadata cMeta = (CMetadata) (object.getRepositoryEntity());
				List repList = null;
				if (object instanceof FolderInterface) {
					Tree root = (Tree) (object.getRepositoryEntity());
					repList = root.getParentTrees();
				} else {
					Root root = (Root) cMeta;
					repList = root.getTrees();
				}

				if (repList != null && repList.size() > 0) {
					// Move it into the repair folder.
					FolderInterface folder = FolderStructureUtil.makeRepairObjectFolder((OMIRepositoryInterface) object.getRepository());
					if (null != folder) {
						// All existing parents are removed before the repair folder is added, so
						// the object ends up with exactly one parent.
						repList.clear();
						Tree repairFolder = (Tree) (folder.getRepositoryEntity());
						repList.add(repairFolder);
						makeValidObjectName(object);
						logWarning(bundle.formatString("FolderStructure.Repair.IncorrectRepos.fmt.txt", objectType, object.getName(), getObjectDisplayPath(folder)));
					}
				}
			}

			// If multiple parent folders are found just remove additional Folder type entries. Set object to the folder
			// associated with the first parent folder.
			if (isRepairNeeded(objectRepairType, OBJECT_MULTIPLE_PARENTS)) {
				CMetadata cMeta = (CMetadata) (object.getRepositoryEntity());
				if (cMeta instanceof Root) {
					Root root = (Root) cMeta;
					List parentList = root.getTrees();
					if (parentList.size() > 1) {
						// Process all folder entries but ignore anything that is not a folder.
						int count = 0;
						int removed = 0;
						// Iterate over a snapshot so removals from the live association list do
						// not disturb the loop bounds.
						Object[] parent = parentList.toArray();
						boolean modified = false;
						for (int i = 0; i < parent.length; i++) {
							Tree p = (Tree) (parent[i]);
							// Only parents with public type Folder count, so the first folder
							// parent is kept and any non-folder Tree entries are left in place.
							if ("Folder".equalsIgnoreCase(p.getPublicType())) {
								count++;
								if (count > 1) {
									// Entries shift left as earlier ones are removed.
									parentList.remove(i - removed);
									removed++;
									modified = true;
								}
							}
						}

						if (modified) {
							logInfo(bundle.formatString("FolderStructure.Repair.MultipleParents.fmt.txt", objectType, object.getName(), getObjectDisplayPath(object.getParent())));

						}
					}
				}
			}

			// Check for a folder with a parent of itself and move it to the repair folder.
			if (isRepairNeeded(objectRepairType, OBJECT_INVALID_PARENT)) {
				if (node.isFolder()) {
					CMetadata cMeta = (CMetadata) (object.getRepositoryEntity());
					if (cMeta instanceof Tree) {
						Tree folder = (Tree) cMeta;
						List parentList = folder.getParentTrees();
						if (parentList.size() > 0) {
							FolderInterface repairFolder = FolderStructureUtil.makeRepairObjectFolder((OMIRepositoryInterface) object.getRepository());
							if (null != repairFolder) {
								// Saving right after clearing the parents writes the detachment
								// before the repair folder is set as the new parent; the final
								// update then saves the new parent.
								parentList.clear();
								object.update();
								Tree repairTree = (Tree) (repairFolder.getRepositoryEntity());
								parentList.add(repairTree);
								makeValidObjectName(object);
								logWarning(bundle.formatString("FolderStructure.Repair.InvalidParent.fmt.txt", objectType, object.getName(), getObjectDisplayPath(repairFolder)));
							}
						}
					}
				}
			}

			// Move orphan folders into the repair folder.
			if (isRepairNeeded(objectRepairType, OBJECT_ORPHAN_FOLDER)) {
				if (object instanceof FolderInterface) {
					FolderInterface parent = object.getParent();
					if (null == parent) {
						FolderInterface folder = FolderStructureUtil.makeRepairObjectFolder((OMIRepositoryInterface) object.getRepository());
						if (null != folder) {
							String oldName = object.getName();

							// Check to see if the orphan folder already exists as a subfolder. If it does
							// we'll need to rename this folder before we can add it.
							if (folder.hasDuplicateSubfolder(oldName)) {
								String newFolderName = FolderUtil.makeValidFolderName(oldName, folder, null);
								Tree oTree = (Tree) (object.getRepositoryEntity());
								oTree.setName(newFolderName);
							}

							folder.addChild(object);
							logWarning(bundle.formatString("FolderStructure.Repair.OrphanFolder.fmt.txt", oldName, object.getPathUrl().getDisplayPath()));
						}
					}
				}
			}
			
			// Save all of our object changes.
			object.update();
			
		} catch (Exception e) {
			incrementObjectRepairFailedCount();
			// Log a message if we got an exception of any type
			String errMsg = bundle.formatString("FolderStructure.Repair.ObjectRepairFailed.fmt.txt", objectType, node.getDisplayPath(), e.getLocalizedMessage());
			logError(errMsg);
		} 
	}

	/**
	 * Adds or changes an invalid object name to a valid name.
	 * 
	 * @param object MetadataInterface object associated with the TreeNode.
	 * @throws ServiceException
	 */
	private void makeValidObjectName(MetadataInterface object) throws ServiceException, RemoteException {
		String oldName = object.getName();
		String newName = null;
		if (object instanceof FolderInterface)
			newName = FolderUtil.makeValidFolderName(oldName, object.getParent(), null);
		else
			newName = FolderUtil.makeValidObjectName(object.getParent(), object);

		// The compare ignores case, so a rename that only changes letter case is not applied.
		if (!oldName.equalsIgnoreCase(newName))
			object.setName(newName);
	}

	/**
	 * Fetches the appropriate MetadataInterface object associated with the tree node.
	 * 
	 * @param node TreeNode to be used to identify our object by type and objectID.
	 * 
	 * @return MetadataInterface object or null if the object could not be found.
	 * @throws ServiceException
	 */
	private MetadataInterface fetchObject(TreeNode node) throws ServiceException, RemoteException {
		if (null != _repository) {
			String objectID = node.getObjectID();
			Filter filter = new Filter();
			filter.setOMRRepository(getRepositoryID(objectID));
			filter.setType(node.getMetadataType());
			// The object ID is written directly into the XMLSelect search, so an ID that contains
			// a quote changes the query.
			filter.setExplicitSearchString("omi", "<XMLSelect search=\"@Id='" + objectID + "'\"/>");
			if (node.isFolder())
				filter.setOMRTemplate(FOLDER_TEMPLATE);
			else {
				// Request the object's parent folders along with the object.
				StringBuilder fullTemplate = new StringBuilder(120);
				fullTemplate.append("<Templates><");
				fullTemplate.append(node.getMetadataType());
				fullTemplate.append("><Trees/></");
				fullTemplate.append(node.getMetadataType());
				// Non-folder objects are fetched with their Trees so parent-folder repairs can
				// change that association.
				fullTemplate.append("><Tree><ParentTree/><SoftwareComponents/></Tree></Templates>");
				filter.setOMRTemplate(fullTemplate.toString());
			}

			List list = _repository.getServer().search(filter);
			if (null != list && list.size() > 0) {
				return (MetadataInterface) (list.get(0));
			}
		}

		return null;
	}

	/**
	 * Is the defined named object unique within the folder container.
	 * 
	 * @param parentNode TreeNode parent node.
	 * @param childName Name of the child object.
	 * @param childType Public type of the child object.
	 * @return boolean true if unique, false if a duplicate was found.
	 */
	private boolean isUnique(TreeNode parentNode, String childName, String childType) {
		// Check for duplicates. Use case insensitive compare.
		if (null == parentNode || !parentNode.isFolder())
			return true;

		List children = parentNode.getChildren();
		int size = parentNode.getChildCount();
		for (int i = 0; i < size; i++) {
			TreeNode child = (TreeNode) (children.get(i));
			// Matches ignore case for both the public type and the name, so "Report" and "report"
			// of the same type count as duplicates.
			if (child.getType().equalsIgnoreCase(childType) && child.getName().equalsIgnoreCase(childName))
				return false;
		}

		return true;
	}

	/**
	 * Returns the display path of a metadata object.
	 * 
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	private String getObjectDisplayPath(MetadataInterface object) throws ServiceException, RemoteException {
		PathUrl p = object.getPathUrl();
		return (null == p ? object.getName() : p.getDisplayPath());
	}

	/**
	 * Builds a display path for a TreeNode object using the supplied name.
	 * 
	 * @param node Parent node.
	 * @param childName Name used in building the name of the node.
	 * @return Path of the object.
	 */
	private String getDisplayPathForNode(TreeNode node, String childName) {
		// If we are the root node don't prefix our childname with the name of the root.
		String parentPath = (null == node || node.isRoot() ? "" : node.getDisplayPath());
		// Example: parent path "/A" and child "b" give "/A/b"; under the root the result is "/b".
		return new StringBuffer(parentPath).append(PATH_SEPARATOR).append(childName).toString(); // i18n
																								// $NON-NLS-1$
	}

	/**
	 * Returns the paths of the parent folders of an object.
	 * 
	 * @param metadataType Metadata type of the object (Use MetadataObjectType value).
	 * @param objectId Object ID of the object.
	 * 
	 * @return List of parent folder paths. If null the object has no parents.
	 * @throws MdException
	 * @throws RemoteException
	 */
	private List getObjectPaths(String metadataType, String objectId) throws MdException, RemoteException {
		List associationList = new ArrayList(1);
		associationList.add("Trees");
		// Loads the object with its Trees association; the caller treats a null result or any
		// exception as an unknown path and logs "Unknown" instead.
		Root object = (Root) (_factory.getOMIUtil().getMetadataAllDepths(_store, metadataType, objectId, null, associationList, "", 8));
		List trees = object.getTrees();
		int size = trees.size();
		if (size > 0) {
			List list = new ArrayList();
			Iterator iter = trees.iterator();
			while (iter.hasNext()) {
				Tree folder = (Tree) (iter.next());
				String path = _factory.getOMIUtil().getObjectPath(_store, folder, false);
				list.add(path);
			}
			return list;
		}
		// The caller iterates the result without a null check; a null here raises an exception
		// that the caller turns into an "Unknown" path.
		return null;
	}

	/**
	 * Node of the analyzed folder tree.
	 */
	class TreeNode {

		/** Parent node of this object. Only folders will have children nodes. */
		protected TreeNode	_parentNode;

		/** Metadata type of this object. Use in cases where we need to fetch the souce object. */
		protected String	_metadataType;

		/** Public type of object. */
		protected String	_publicType;

		/** Name of object. */
		protected String	_name;

		/** Object ID of this object. Used mainly for folder objects. */
		protected String	_objectID;

		/** List of TreeNode objects that are sub-objects of this node. */
		protected List		_children;

		/** Repair types. */
		protected int		_repairType			= 0;

		/** Count of objects seen. Anything but 1 indicates a multiple parent issue. */
		protected int		_objectCount		= 1;

		/**
		 * Constructor.
		 * 
		 * @param name Name to be given to the object. Can be a null value.
		 * @param publicType Public type of this object. Can be a null value.
		 * @param metadataType Metadata type of this object.
		 * @param objectID ID of this object.
		 */

		public TreeNode(String name, String publicType, String metadataType, String objectID) {
			this._name = name;
			this._publicType = publicType;
			this._metadataType = metadataType;
			this._objectID = objectID;

			// Only folder nodes get a child list; addChild on any other node does nothing.
			if (isFolder()) {
				_children = new ArrayList();
			}
		}

		/**
		 * Add a child object to this node. Does nothing if this node is not a folder object.
		 * 
		 * @param childNode TreeNode child nodes to be added.
		 */
		public void addChild(TreeNode childNode) {
			// contains relies on object identity, since TreeNode does not override equals.
			if (isFolder() && !_children.contains(childNode)) {
				childNode.setParentNode(this);
				_children.add(childNode);
			}
		}

		/**
		 * Set the parent node for this object.
		 * 
		 * @param parentNode
		 */
		private void setParentNode(TreeNode parentNode) {
			_parentNode = parentNode;
		}

		/**
		 * Remove the TreeNode from the current node.
		 * 
		 * @param childNode TreeNode object to be removed.
		 */
		public void removeChild(TreeNode childNode) {
			if (null != _children) {
				Object[] objectArray = _children.toArray();
				for (int i = 0, len = objectArray.length; i < len; i++) {
					TreeNode node = (TreeNode) objectArray[i];
					if (node.getObjectID().equals(childNode.getObjectID())) {
						// The snapshot array and the live list share indices, and the loop returns
						// right after the single removal.
						_children.remove(i);
						return;
					}
				}
			}
		}

		/** Increments the count of objects seen with this ID */
		public void incrementCount() {
			_objectCount++;
		}

		/** Return the numer of instances of this object. */
		public int getObjectCount() {
			return _objectCount;
		}

		/**
		 * Set the repair type for this object.
		 * 
		 * @param repairType Type of repair required, added to the bitwise repair value.
		 */
		public void setRepairType(int repairType) {
			_repairType |= repairType;
		}

		/**
		 * Returns the repair type for this object.
		 * 
		 * @return Repair type
		 */
		public int getRepairType() {
			return _repairType;
		}

		/** Return true if repairs are needed. 0 is no repair needed anything else is. */
		public boolean isRepairNeeded() {
			// Every repair flag is positive, so any flag that is set makes the value greater than
			// zero.
			return _repairType > 0;
		}

		/**
		 * Return the count of child objects known to the node.
		 * 
		 * @return int count of children.
		 */
		public int getChildCount() {
			return (null == _children ? 0 : _children.size());
		}

		/**
		 * Return the list of children nodes associated with this node. This is realy a list of TreeNode objects.
		 * 
		 * @return List of children nodes.
		 */
		public List getChildren() {
			return _children;
		}

		/**
		 * Return the name of the object.
		 * 
		 * @return String name of object.
		 */
		public String getName() {
			return _name;
		}

		/** Return the object ID of the object. */
		public String getObjectID() {
			return _objectID;
		}

		/**
		 * Get the parent node for this object.
		 * 
		 * @return TreeNode parentNode.
		 */
		public TreeNode getParent() {
			return _parentNode;
		}

		/**
		 * Return the object public type.
		 * 
		 * @return Object public type.
		 */
		public String getType() {
			return _publicType;
		}

		/**
		 * Return the object metadata type.
		 * 
		 * @return Object metadata type.
		 */
		public String getMetadataType() {
			return _metadataType;
		}

		/** Is this object a folder ? */
		public boolean isFolder() {
			return ("Folder".equalsIgnoreCase(_publicType) || "RootFolder".equalsIgnoreCase(_publicType));
		}

		/** Is this node the root node of the tree ? */
		public boolean isRoot() {
			return "RootFolder".equalsIgnoreCase(_publicType);
		}

		/** Return true if this node is a leaf node. */
		public boolean isLeaf() {
			if (isFolder())
				return (null == _children ? false : _children.size() == 0);
			else
				return true;
		}

		/**
		 * Build an array of all of our parent nodes starting with the root node to our parent node.
		 * 
		 * @return TreeNode[] array of node objects.
		 */
		public TreeNode[] getPathToRoot() {
			List list = new ArrayList(5);
			TreeNode parent = getParent();
			while (null != parent) {
				list.add(parent);
				parent = parent.getParent();
			}
			// Parents are gathered from nearest to root, then reversed so the path reads from the
			// root downward.
			Collections.reverse(list);
			return (TreeNode[]) list.toArray(new TreeNode[list.size()]);

		}

		/**
		 * Build the folder path to this object.
		 * 
		 * @return String folder path to this object.
		 */
		public String getDisplayPath() {
			StringBuffer display = new StringBuffer();
			TreeNode[] treeNodes = getPathToRoot();
			for (int i = 0; i < treeNodes.length; i++) {
				TreeNode node = treeNodes[i];
				// The root's name is left out of paths, so a direct child of the root shows as
				// "/name".
				if (!node.isRoot()) {
					display.append(PATH_SEPARATOR);
					display.append(node.getName());
				}
			}
			display.append(PATH_SEPARATOR);
			display.append(_name);
			return display.toString();
		}

		/**
		 * Returns the folder path of this node.
		 * 
		 * @return String folder path to this object.
		 */
		public String toString() {
			return getDisplayPath();
		}
	}
}
