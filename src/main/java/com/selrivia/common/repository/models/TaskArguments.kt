/*
 * Empty open class with no properties; subclasses may extend it.
 */
package com.selrivia.common.repository.models

open class TaskArguments(

)
