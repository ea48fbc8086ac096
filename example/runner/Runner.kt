// Does Gradle's part for the example (these machines can't run Gradle itself): a ProjectBuilder project on
// the given directory applies its build.gradle and evaluates it, then the named tasks run, each after its
// task dependencies, by executing their actions. Usage: Runner <project dir> <task>...
package runner

import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val dir = File(args[0])
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
        .withGradleUserHomeDir(File(dir, "build/userHome")).build()
    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).forEach(::run)
        println("> Task :${task.name}")
        task.actions.forEach { it.execute(task) }
    }
    try {
        project.apply(mapOf("from" to "build.gradle"))
        (project as ProjectInternal).evaluate()
        args.drop(1).forEach { run(project.tasks.getByName(it)) }
    } catch (e: Exception) {
        generateSequence<Throwable>(e) { it.cause }.forEach { println("FAILED: ${it.message}") }
        exitProcess(1)
    }
    println("BUILD SUCCESSFUL")
    exitProcess(0)
}
