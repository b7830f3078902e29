/*
 * Rounds a requested number up to an entry of a fixed ascending prime table: nextPrime(100) gives
 * 101, nextPrime(257) gives 257, and any n above 9315109 comes back unchanged.
 */
package com.zenvenix.imp;

public class Primes {

  // Ascending table of primes searched by nextPrime
  private static int[] hashPrimes = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 37,	41, 47, 53, 59, 
      67, 79, 89, 101, 113, 127, 149,	167, 191, 211, 233, 257, 283, 313, 347, 383, 431, 479,	
      541, 599, 659, 727, 809, 907, 1009, 1117, 1231,	1361, 1499, 1657, 1823, 2017, 2221, 
      2447, 2707, 2999, 3301, 3659,	4027, 4451, 4919, 5431, 6011, 6673,	7369, 8167, 9029, 
      10009, 11093, 12281, 13513,	14983, 16493, 18313, 20147, 22193,	24631, 27127, 29881, 32971, 
      36319,	40013, 44101, 48623, 53629, 59149, 65269, 72043,	79493, 87721, 96769, 106823, 117911, 
      130147, 143719,	158581, 175081, 193327, 213461, 235699, 260231,	287333, 317269, 350293, 386809, 427181, 
      471769,	521023, 575441, 635567, 701969, 775309, 856249,	945701, 1044529, 1153687,	1274249, 1407397, 
      1554529,	1717099, 1896647, 2095021, 2314097, 2556041, 2823389, 3118673,	3444851, 3805057, 4203019, 
      4642549, 5128037, 5664401,	6256951, 6911447, 7634387, 8432923, 9315109,
  };

  // Returns the smallest table prime >= n, or n itself when n exceeds the table
  public static int nextPrime(int n) 
  { 
    // Binary search where an exact hit returns at once; index only moves past entries smaller than
    // n, so every entry below index is below n.
    int index = 0, high = hashPrimes.length -1;
    while(index < high) {
      int mid = (index + high) >> 1;
      if (hashPrimes[mid] < n)
        index = mid + 1;
      else if (hashPrimes[mid] > n)
        high = mid - 1;
      else
        return (hashPrimes[mid]);
    }
    // The loop can stop on an entry still below n, and stepping one further then reaches the first
    // entry >= n; stepping past the end means n exceeds the table.
    if (hashPrimes[index] < n)
      index++;
    if (index >= hashPrimes.length)
      return n;
    return(hashPrimes[index]);
  }
}
