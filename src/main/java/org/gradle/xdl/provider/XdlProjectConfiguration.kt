package org.gradle.xdl.provider

/** One project's XDL document name paired with the outcome of loading it. */
internal class XdlProjectConfiguration(
    val documentName: String,
    val outcome: XdlProjectOutcome,
)
