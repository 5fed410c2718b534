/*
 * Declares an empty abstract base class for entity types to extend.
 */
package com.syvolin.fly360.entities;

public abstract class BaseEntity{
}
