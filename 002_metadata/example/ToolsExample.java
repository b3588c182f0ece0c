// The caller's part of the analyze/repair tools library (ToolHandler), run against a metadata
// server. Run it with the command in README.md, "Analyze and repair".
//
//   -host -port -user -password   the metadata server to log on to
//   -repos a,b                     repository names (default: every repository of the server)
//   -tools m1,m2 | -group g1,g2    tool mnemonics or tool groups (default: every tool)
//   -action analyze | repair | immediate | repairOnly
//       repair: analyze, then repair what the analysis found; immediate: repair each tool right
//       after its analysis; repairOnly: repair without an earlier analysis
import com.ralnoro.management.metadata.tools.AnalyzeTool;
import com.ralnoro.management.metadata.tools.ToolHandler;
import com.ralnoro.management.metadata.tools.ToolsUtility;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolsExample
{
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception
	{
		Map<String, String> options = new HashMap<>();
		// Options come in pairs; an odd last argument is ignored, and a repeated option keeps its
		// last value.
		for (int i = 0; i + 1 < args.length; i += 2)
			options.put(args[i], args[i + 1]);
		String action = options.getOrDefault("-action", "analyze");

		List tools;
		try
		{
			// -group takes precedence when both -group and -tools are given.
			tools = options.containsKey("-group") ? ToolsUtility.getInstance().getToolsListByGroup(options.get("-group"))
				: ToolsUtility.getInstance().getToolsList(options.get("-tools"));
		}
		catch (IllegalArgumentException e)
		{
			System.err.println(e.getMessage());
			System.exit(2);
			return;
		}

		SessionContext session = new SessionContext(options.get("-host"), options.get("-port"), options.get("-user"), options.get("-password"));
		// Taken before the handler is used, so it can be destroyed after the handler is disposed.
		ServerInterface authServer = session.getUserContext().getAuthServer();
		ToolHandler handler = new ToolHandler(session);
		handler.initialize(true);

		// the repositories of the handler's detached transaction, picked by name
		List<String> names = options.containsKey("-repos") ? Arrays.asList(options.get("-repos").split(",")) : null;
		List repos = new ArrayList();
		for (Object r : handler.getServer().getRepositories(true))
			if (names == null || names.contains(((OMIRepositoryInterface) r).getDefaultRepositoryName()))
				repos.add(r);
		handler.setRepositorySelectedList(repos);
		handler.setToolSelectedList(tools);

		List instances = new ArrayList();
		// Both immediate and repairOnly repair each tool straight after its own step instead of
		// waiting for a later pass.
		handler.setRepairImmediately(action.equals("immediate") || action.equals("repairOnly"));
		if (action.equals("repairOnly"))
		{
			// No analysis runs, so the instances reported are the handler's repair tools.
			instances.addAll(handler.getRepairTools());
			handler.setAction(ToolHandler.REPAIR);
			handler.repairMetadata();
		}
		else
		{
			// One instance per repository and tool, made before the analysis so that their return
			// codes can be printed.
			for (Object r : repos)
				for (Object t : tools)
					instances.add(handler.newToolInstance((AnalyzeTool) t, (OMIRepositoryInterface) r));
			handler.setAction(ToolHandler.ANALYZE);
			handler.analyzeMetadata();
			// A repair follows only when the analysis found something to repair.
			if (action.equals("repair") && handler.isRepairNeeded())
			{
				handler.setAction(ToolHandler.REPAIR);
				handler.repairMetadata();
			}
		}

		for (Object o : instances)
		{
			AnalyzeTool t = (AnalyzeTool) o;
			System.out.println(t.getName() + " | " + t.getRepository().getDefaultRepositoryName() + " | rc=" + t.getReturnCode());
		}
		System.out.println("Log: " + handler.getLogger().getLogFileName());
		handler.dispose();
		authServer.destroy();
	}
}
