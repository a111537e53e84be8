/*
 * Lists three named states with no data or behaviour attached.
 */
package org.example

enum class SystemState {
    WAITING,
    ACTIVE,
    SPEAKING
}
