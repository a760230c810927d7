package org.prisavel.cuttingboard.contexts;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;

import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Report of a failed background task (web scrape, schema initialization) for the UI. */
public class WorkOutcome
{
	@SuppressWarnings("unchecked")
	public static final Class<WorkOutcome> class_c = (Class<WorkOutcome>) MethodHandles.lookup().lookupClass();
	public static final String className_c = class_c.getName();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	private final Object worker;
	private final String messageId;
	private final Integer status;
	private final String messageAddendum;
	private final String uriText;

	/**
	 * @param worker the object that did the work
	 * @param messageId the TextI18n key of the message
	 * @param status the status code (HTTP-like)
	 * @param messageAddendum details added to the message
	 */
	public WorkOutcome(Object worker, String messageId, Integer status, String messageAddendum)
	{
		this(worker, messageId, status, messageAddendum, null);
	}

	/** @param uriText the URL or file name of the resource worked on */
	public WorkOutcome(Object worker, String messageId, Integer status, String messageAddendum, String uriText)
	{
		this.worker = worker;
		this.messageId = messageId;
		this.status = status;
		this.messageAddendum = messageAddendum;
		this.uriText = uriText;
	}

	/** Reports the failure to the UI with a WORK_FAILURE event. */
	public static void handleFailure(Object worker, String messageId, Integer status, String messageAddendum, String uriText)
	{
		WorkOutcome wo = new WorkOutcome(worker, messageId, status, messageAddendum, uriText);
		if (logger_c.isDebugEnabled()) logger_c.debug("Work failure: {}", wo);
		ControllerIf.fireEvent(AppEvent.WORK_FAILURE_EVENT_TYPE, new ArrayList<Object>(Arrays.asList(wo)));
	}

	public Object getWorker()
	{
		return worker;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public Integer getStatus()
	{
		return status;
	}

	public String getMessageAddendum()
	{
		return messageAddendum;
	}

	public String getUriText()
	{
		return uriText;
	}

	@Override
	public String toString()
	{
		return title_c + "[" + (worker == null ? null : worker.getClass().getSimpleName()) + ", " + messageId + ", " + status + ", " + messageAddendum + ", " + uriText + "]";
	}
}
