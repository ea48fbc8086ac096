package com.appsflyer.security.plugin

import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory
import javax.inject.Inject

/**
 * The plugin's configuration block: one FlavorConfig a product flavor (or build type) and the
 * network timeouts shared by all of them.
 */
abstract class SecurityPluginExtension @Inject constructor(objects: ObjectFactory) {

    val flavors: NamedDomainObjectContainer<FlavorConfig> =
        objects.domainObjectContainer(FlavorConfig::class.java) { name -> FlavorConfig(name) }

    val timeoutConfiguration = TimeoutConfiguration()

    fun flavors(action: Action<NamedDomainObjectContainer<FlavorConfig>>) = action.execute(flavors)

    fun timeoutConfiguration(action: Action<TimeoutConfiguration>) = action.execute(timeoutConfiguration)
}
