// Stand-in for Brigadier's CommandExceptionType: marks what kind of command error happened.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
