/*
 * Holds suggested TopicInfo entries; the list is null until assigned.
 */
package flipboard.model;

import java.util.List;

public class DefaultVerticals {
	public List<TopicInfo> suggested;
}
