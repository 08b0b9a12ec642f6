/*
 * Separate one-method interfaces for putting items into a queue and taking them out.
 */
package com.dordanor.Utilities;

public interface AbstractQueue<T> {
   public interface Enqueue<T> {
      public void enqueue(T obj);
   }
   
   public interface Dequeue<T> {
      public T dequeue();
   }
}
