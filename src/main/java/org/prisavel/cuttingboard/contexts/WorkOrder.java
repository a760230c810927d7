package org.prisavel.cuttingboard.contexts;

import java.lang.invoke.MethodHandles;

/** Notice that a managed object was renamed, delivered with the *_DESCRIPTOR_CHANGED events so views can replace the
 * lines keyed by the old descriptor. */
public class WorkOrder
{
	@SuppressWarnings("unchecked")
	public static final Class<WorkOrder> class_c = (Class<WorkOrder>) MethodHandles.lookup().lookupClass();
	public static final String className_c = class_c.getName();
	public static final String title_c = class_c.getSimpleName();

	private final Object object;
	private final String oldDescriptor;
	private final String newDescriptor;

	/**
	 * @param object the renamed object
	 * @param oldDescriptor its descriptor before the change
	 * @param newDescriptor its descriptor after the change
	 */
	public WorkOrder(Object object, String oldDescriptor, String newDescriptor)
	{
		this.object = object;
		this.oldDescriptor = oldDescriptor;
		this.newDescriptor = newDescriptor;
	}

	public Object getObject()
	{
		return object;
	}

	public String getOldDescriptor()
	{
		return oldDescriptor;
	}

	public String getNewDescriptor()
	{
		return newDescriptor;
	}

	@Override
	public String toString()
	{
		return title_c + "[" + (object == null ? null : object.getClass().getSimpleName()) + ", " + oldDescriptor + " -> " + newDescriptor + "]";
	}
}
