package org.prisavel.cuttingboard.ui.artifact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.stage.Stage;

import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;

/**
 * Registry of the open windows ("artifacts") of a multi-instance controller, keyed by instance name,
 * with the cascade placement of new stages.
 *
 * @param <M> - managed object (the artifact)
 * @param <K> - key, or name, of the artifact
 * @param <V> - value type of the artifact's entries
 */
public class Stock<M, K, V> {

	/**
	 * One open window: its managed object, key, entries and an id.
	 */
	public static class Artifact<M, K, V> {
		private M managed;
		private final K key;
		private final Set<V> entries = new LinkedHashSet<>();
		private Integer id = 0;

		public Artifact(M managed, K key) {
			this.managed = managed;
			this.key = key;
		}

		public M getManaged() {
			return managed;
		}

		void setManaged(M managed) {
			this.managed = managed;
		}

		public K getKey() {
			return key;
		}

		public Collection<V> getEntries() {
			return entries;
		}

		public void setEntries(Collection<? extends V> values) {
			entries.clear();
			if (values != null) {
				entries.addAll(values);
			}
		}

		public void removeEntry(Predicate<V> predicate) {
			entries.removeIf(predicate);
		}

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}
	}

	private final Map<String, Artifact<M, K, V>> artifactMap = new LinkedHashMap<>();
	private Stage lastStage = null;
	private Integer lastPosition = null;
	private Integer offeredPosition = null;

	public Stock() {}

	public synchronized Artifact<M, K, V> addArtifact(String instanceName, M managed, K key) {
		Artifact<M, K, V> artifact = new Artifact<>(managed, key);
		artifactMap.put(instanceName, artifact);
		return artifact;
	}

	public synchronized Artifact<M, K, V> getArtifact(String instanceName) {
		return instanceName != null ? artifactMap.get(instanceName) : null;
	}

	public synchronized void updateArtifact(String instanceName, M managed) {
		Artifact<M, K, V> artifact = getArtifact(instanceName);
		if (artifact != null) {
			artifact.setManaged(managed);
		}
	}

	public synchronized void removeArtifact(String instanceName) {
		if (instanceName != null) {
			artifactMap.remove(instanceName);
		}
	}

	public synchronized Integer artifactCount() {
		return artifactMap.size();
	}

	/**
	 * @return a copy of the (non-null) managed objects of the open windows
	 */
	public synchronized Collection<M> getManaged() {
		List<M> ms = new ArrayList<>();
		for (Artifact<M, K, V> artifact : artifactMap.values()) {
			if (artifact.getManaged() != null) {
				ms.add(artifact.getManaged());
			}
		}
		return ms;
	}

	/**
	 * Horizontal offset for the next stage: one tile step per instance, and always past the last placed stage
	 * while it is still showing.
	 */
	public synchronized Double getOffset(Integer instanceCount) {
		int position = instanceCount != null ? instanceCount : 0;
		if (lastStage != null && lastStage.isShowing() && lastPosition != null && lastPosition >= position) {
			position = lastPosition + 1;
		}
		offeredPosition = position;
		return position * ControllerIf.stageTiledOffset_c;
	}

	/**
	 * Remembers the stage just placed.
	 */
	public synchronized void snapLast(Integer instanceCount, Stage stage) {
		lastStage = stage;
		lastPosition = offeredPosition != null ? offeredPosition : instanceCount;
		offeredPosition = null;
	}

	/**
	 * Forgets the last placed stage (when the last window closes).
	 */
	public synchronized void resetLast() {
		lastStage = null;
		lastPosition = null;
		offeredPosition = null;
	}
}
