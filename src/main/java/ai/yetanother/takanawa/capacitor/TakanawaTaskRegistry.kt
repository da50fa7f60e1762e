package ai.yetanother.takanawa.capacitor

import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class TakanawaTaskRegistry<T : Closeable> {
  private val tasks = ConcurrentHashMap<String, T>()

  /**
   * A collision is only possible if two random UUIDs match; putIfAbsent never overwrites a task
   * that is already stored.
   */
  fun insert(task: T): String {
    // Retry until a fresh id is stored, in case of an id collision
    while (true) {
      val taskId = UUID.randomUUID().toString()
      if (tasks.putIfAbsent(taskId, task) == null) {
        return taskId
      }
    }
  }

  fun get(taskId: String): T =
    tasks[taskId] ?: throw IllegalArgumentException("unknown download task: $taskId")

  fun getOrNull(taskId: String): T? = tasks[taskId]

  fun close(taskId: String) {
    // Removing before closing makes a repeated close for the same id do nothing.
    tasks.remove(taskId)?.close()
  }

  @Throws(IOException::class)
  fun closeAll() {
    // Each task is removed as it is closed, so one inserted meanwhile stays registered. A close
    // that throws does not stop the later ones; the first failure is thrown once all have run.
    var failure: Exception? = null
    for (taskId in tasks.keys) {
      try {
        close(taskId)
      } catch (e: Exception) {
        if (failure == null) failure = e else failure.addSuppressed(e)
      }
    }
    failure?.let { throw it }
  }

  fun size(): Int = tasks.size
}
