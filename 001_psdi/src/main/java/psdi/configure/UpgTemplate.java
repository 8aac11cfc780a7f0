package psdi.configure;

/**
 * Base of the upgrade hooks that ConfigDB and Upgrade load by name. A hook is built with the
 * shell that runs it and does its work in process().
 */
public abstract class UpgTemplate implements UpgConstants
{
	protected CommonShell shell = null;

	public UpgTemplate(CommonShell shell)
	{
		this.shell = shell;
	}

	/**
	 * Do the work of the hook; false tells the caller that it failed.
	 */
	public abstract boolean process() throws Exception;
}
