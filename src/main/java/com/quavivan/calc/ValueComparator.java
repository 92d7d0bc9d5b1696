package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.TextBuffer;

class ValueComparator extends FormatSample
{
  /**
   * Orders values by type code first, except a number or text against an empty value (type 0),
   * where the empty number acts as zero or empty text. Same-type numbers (type 1) and same-type 3
   * or 4 values compare by number.
   */
  int compareTo(Object obj)
  {
    FormatSample val2;
    val2 = (FormatSample)obj;

    if (type == 1)
    {

      if (val2.type == 1)
      {
        // numbers closer than a relative tolerance compare as equal
        if (number < val2.number)
        {
          double limit,tol;

          // Tolerance is 2.5E-16 times the smaller number, capped at 0.1 in magnitude once it
          // passes about 4E14. For example, 1.0 against 1.0 + 1E-16 compares as equal.
          limit = number;
          if (limit < -3.9999999999999956E14)
          {
            tol = -0.0999999999999999;
          } 
          else
          {
            if (limit > 3.9999999999999956E14)
              tol = 0.0999999999999999;
            else
              tol = 2.5E-16 * limit;
          }
          // A negative number gives a negative tolerance, so it is made positive before the
          // difference test.
          if (tol < 0.0)
            tol = -tol;
          if (((double)(val2.number - number)) > tol)
            return -1;
        } 
        else
        if (number > val2.number)
        {
          double limit,tol;

          limit = number;
          if (limit < -3.9999999999999956E14)
          {
            tol = -0.0999999999999999;
          } 
          else
          {
            if (limit > 3.9999999999999956E14)
              tol = 0.0999999999999999;
            else
              tol = 2.5E-16 * limit;
          }
          if (tol < 0.0)
            tol = -tol;
          if (((double)(number - val2.number)) > tol)
            return 1;
        }
        return 0;
      } 
      else
      {

        // An empty number compares as 0.0, with the same tolerance taken from this number.
        if (val2.type == 0)
        {
          if (number < 0.0D)
          {
            double limit,tol;

            limit = number;
            if (limit < -3.9999999999999956E14)
            {
              tol = -0.0999999999999999;
            } 
            else
            {
              if (limit > 3.9999999999999956E14)
                tol = 0.0999999999999999;
              else
                tol = 2.5E-16 * limit;
            }
            if (tol < 0.0)
              tol = -tol;
            if (((double)(0.0D - number)) > tol)
              return -1;
          } 
          else
          if (number > 0.0D)
          {
            double limit,tol;

            limit = number;
            if (limit < -3.9999999999999956E14)
            {
              tol = -0.0999999999999999;
            } 
            else
            {
              if (limit > 3.9999999999999956E14)
                tol = 0.0999999999999999;
              else
                tol = 2.5E-16 * limit;
            }
            if (tol < 0.0)
              tol = -tol;
            if (((double)(number - 0.0D)) > tol)
              return 1;
          }
          return 0;
        }
      }
    } 
    else
    if (val2.type == 1)
    {

      // An empty number against a number has no tolerance, so any nonzero number decides the order.
      if (type == 0)
      {
        if (val2.number > 0.0D)
        {
          if (((double)(val2.number - 0.0D)) > 0.0D)
            return -1;
        } 
        else
        if (val2.number < 0.0D)
          if (((double)(0.0D - val2.number)) > 0.0D)
            return 1;
        return 0;
      }
    } 
    else

      if (type == 2)
      {
        if (val2.type == 2)
        {
          // With two text values, this number's text is the pattern, so '?' and '*' match only when
          // they sit on this side.
          return matchWildcard((TextBuffer)text, (TextBuffer)val2.text, 0, 0);
        }
        else
        if (val2.type == 0)
        {
          // Empty text counts as equal to an empty number, while non-empty text sorts after it.
          if (((TextBuffer)text).count > 0)
            return 1;
          return 0;
        }
      }
      else

        if (val2.type == 2)
        {
          if (type == 0)
          {
            if (((TextBuffer)val2.text).count > 0)
              return -1;
            return 0;
          }
        }
        else

          if (type == 3 && val2.type == 3 ||
          type == 4 && val2.type == 4)
          {
            
            if (number < val2.number)
              return -1;
            else
            if (number > val2.number)
              return 1;
            return 0;
          }
    // Every other pair of types, and a pair that reached no earlier return, falls back to ordering
    // by type code.
    if (type < val2.type)
      return -1;
    if (type > val2.type)
      return 1;
    return 0;
  }
  
  // case-insensitive compare; in val1 '?' matches any one character and '*' any run
  int matchWildcard(TextBuffer val1, TextBuffer val2, int pos1, int pos2) {
    char ch1, ch2;
    int limit1, limit2;
    
    
    limit1 = val1.count;
    limit2 = val2.count;
    
    if (pos1 == limit1) {
      if (pos2 == limit2)
        return 0;
      return -1;
    }
    // A lone '*' also matches an empty text.
    if (pos2 == limit2)
      return (pos1 == limit1 - 1 && val1.chars[pos1] == '*') ? 0 : 1;
    while (true) {
      // Both positions are inside their texts here.
      ch1 = Character.toUpperCase(val1.chars[pos1]);
      ch2 = Character.toUpperCase(val2.chars[pos2]);
      
      if (ch1 == '?') {
	++pos1;
	++pos2;
      } else if (ch1 == '*') {
	char ch;
	
	
	if (pos1 == limit1-1) 
          return 0;
	// A '*' is tried only at the places where the next pattern character appears, and each of
	// those is tried with a recursive call.
	ch = Character.toUpperCase(val1.chars[pos1+1]);
	while (pos2 < limit2)
	{
	  if (ch == Character.toUpperCase(val2.chars[pos2]))
	  {
	    if (matchWildcard(val1, val2, pos1+1, pos2) == 0)
	      return 0;
	  }
	  ++pos2;
	}
	// No place after the '*' led to a match, so the pattern sorts after the text.
	return 1;
      } else if (ch1 != ch2) {
	if (ch1 > ch2)
	  return 1;
	return -1;
      } else {
	++pos1;
	++pos2;
      }
      // Running out of pattern first sorts before the text, and running out of text first sorts
      // after it.
      if (pos1 == limit1) {
	if (pos2 == limit2) {
	  return 0;
	}
	return -1;
      }
      if (pos2 == limit2)
	return 1;
    }
  }
}
