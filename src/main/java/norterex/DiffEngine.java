/*
 * Moves each hunk of a list to a preferred position. diff first trims line pairs that match across
 * both sequences off each hunk's ends and merges touching hunks. It then slides each hunk upward
 * through runs of equal lines, slides the results downward while walking backwards, and trims once
 * more. Both sliding passes append to an output list whose last entry is the neighbour already
 * placed, and may absorb it when the RangeOrder favours the combined hunk.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class DiffEngine {
  private final RangeOrder preference;
  private final LineSequence sequence;
  private final CancellationCheck canceller;

  /**
   * Expects hunks sorted and non-overlapping; a hunk starting right after the previous one in both
   * A and B is merged under the first tag, e.g. A 2..4/B 3..5 then A 5..6/B 6..7 becomes A 2..6/B
   * 3..7.
   */
  public static List mergeAdjacent(List list) {
    List result = new ArrayList();
    for (Hunk hunk : (List<Hunk>)list) {
      if (result.isEmpty()) {
        result.add(hunk);
        continue;
      }
      Hunk last = (Hunk)result.get(result.size() - 1);

      Preconditions2.checkTrue(last.endA() < hunk.beginA());
      Preconditions2.checkTrue(last.endB() < hunk.beginB());

      if (last.endA() + 1 == hunk.beginA() &&
          last.endB() + 1 == hunk.beginB()) {
        result.remove(result.size() - 1);
        result.add(new Hunk(
          last.tag(),
          last.beginA(),
          hunk.endA(),
          last.beginB(),
          hunk.endB()
        ));
        continue;
      }

      result.add(hunk);
    }

    return result;
  }


  public DiffEngine(LineSequence sequence, RangeOrder preference) {
    this(sequence, preference, CancellationCheck.NONE);
  }


  public DiffEngine(LineSequence sequence, RangeOrder preference,
                    CancellationCheck canceller) {
    Preconditions2.checkNotNull(sequence);
    this.sequence = sequence;
    this.preference = preference;
    this.canceller = canceller;
  }


  public List diff(List list) throws OperationCancelledException {
    if (list.isEmpty()) {
      // The shared immutable empty list is returned here, so callers must not add to it.
      return Collections.emptyList();
    }

    list = trimCommonEnds(list);
    list = mergeAdjacent(list);

    // Slide hunks upward
    ArrayList firstSet = new ArrayList();
    for (int i = 0; i < list.size(); i++) {
      collectForward(
        (Hunk)list.get(i),
        (i < list.size() - 1) ? (Hunk)list.get(i + 1) : null,
        firstSet
      );
    }

    // Slide hunks downward, walking them in reverse order
    ArrayList secondSet = new ArrayList();
    // Reversing makes the backward pass visit hunks bottom-up; the final reverse restores top-down
    // order.
    List reversed = Lists.reverse(firstSet);
    for (int i = 0; i < reversed.size(); i++) {
      collectBackward(
        (Hunk)reversed.get(i),
        (i < reversed.size() - 1) ? (Hunk)reversed.get(i + 1) : null,
        secondSet
      );
    }

    return trimCommonEnds(Lists.reverse(secondSet));
  }


  /**
   * Slides hunk upward inside the unchanged gap after out's last entry, remembers the position the
   * preference ranks best, and appends it.
   */
  private void collectForward(Hunk hunk, @Nullable Hunk next,
                              List out) throws OperationCancelledException {
    Hunk best;
    while (true) {
      Hunk last = (out.size() > 0) ? (Hunk)out.get(out.size() - 1) : null;
      // An end of -1 when there is no predecessor lets the hunk slide up to index 0.
      int lastEndA = (last != null) ? last.endA() : -1;
      int lastEndB = (last != null) ? last.endB() : -1;

      // Start with given range
      best = hunk;
      Hunk selected = Hunk.copy(hunk);

      // Selected range is only partially constrained by "last"
      Preconditions2.checkTrue(selected.beginA() > lastEndA);
      Preconditions2.checkTrue(selected.beginB() > lastEndB);
      Preconditions2.checkTrue(
        selected.beginA() <= selected.endA() ||
        selected.beginB() <= selected.endB()
      );
      // The unchanged gaps to each neighbour must be equally long in A and B.
      Preconditions.check(last == null ||
        hunk.beginA() - last.endA() == hunk.beginB() - last.endB());
      Preconditions.check(next == null ||
        next.beginA() - hunk.endA() == next.beginB() - hunk.endB());

      // Move range upward as long as possible
      while (selected.beginA() > lastEndA + 1 &&
             selected.beginB() > lastEndB + 1) {
        canceller.checkCancelled();

        // Only consider ranges whose boundary contents match
        if (selected.beginA() <= selected.endA() && !sequence.equalInA(selected.beginA() - 1, selected.endA())) {
          break;
        }
        if (selected.beginB() <= selected.endB() && !sequence.equalInB(selected.beginB() - 1, selected.endB())) {
          break;
        }

        Hunk.shift(selected, -1);

        if (preference.isBetter(best, selected, last, next)) {
          best = Hunk.copy(selected);
        }
      }

      // Stop unless the hunk now touches the previous one
      if (last == null ||
          selected.beginA() != lastEndA + 1 ||
          selected.beginB() != lastEndB + 1) {
        break;
      }

      // The hunk reached the previous one.
      // Check if they still prefer to combine them...
      Hunk overlap = new Hunk(
        last.tag(),
        last.beginA(),
        selected.endA(),
        last.beginB(),
        selected.endB()
      );

      // The merge is kept only if the preference ranks the combined hunk above the original one.
      if (!preference.isBetter(hunk, overlap, last, next)) {
        break;
      }

      // Combine and try again
      out.remove(out.size() - 1);
      // The loop restarts with the combined hunk, whose predecessor is now the entry before the
      // removed one, so it may slide and merge again.
      hunk = overlap;
    }

    // Add deduced hunk
    if (best == hunk || Hunk.sameRange(best, hunk)) {
      out.add(hunk);
    } else {
      out.add(best);
    }
  }


  /**
   * Mirrors collectForward downward; out's last entry is the hunk below, so next and last swap
   * places when the preference is asked, keeping its arguments in top-down order.
   */
  private void collectBackward(Hunk hunk, @Nullable Hunk next,
                               List out) throws OperationCancelledException {
    Hunk best;
    while (true) {
      canceller.checkCancelled();

      Hunk last = (out.size() > 0) ? (Hunk)out.get(out.size() - 1) : null;
      // Without a hunk below, the sequence length bounds the slide so the end can reach the final
      // index.
      int lastBeginA = (last != null) ? last.beginA() : sequence.lengthA();
      int lastBeginB = (last != null) ? last.beginB() : sequence.lengthB();

      // Start with given hunk
      best = hunk;
      Hunk selected = Hunk.copy(hunk);

      // Selected hunk is only partially constrained by "last"
      Preconditions2.checkTrue(selected.endA() < lastBeginA);
      Preconditions2.checkTrue(selected.endB() < lastBeginB);
      Preconditions2.checkTrue(
        selected.beginA() <= selected.endA() ||
        selected.beginB() <= selected.endB()
      );
      Preconditions.check(next == null ||
        hunk.beginA() - next.endA() == hunk.beginB() - next.endB());
      Preconditions.check(last == null ||
        last.beginA() - hunk.endA() == last.beginB() - hunk.endB());

      // Move hunk downward as long as possible
      while (selected.endA() < lastBeginA - 1 &&
             selected.endB() < lastBeginB - 1) {
        canceller.checkCancelled();

        // Only consider ranges whose boundary contents match
        if (selected.beginA() <= selected.endA() && !sequence.equalInA(selected.beginA(), selected.endA() + 1)) {
          break;
        }
        if (selected.beginB() <= selected.endB() && !sequence.equalInB(selected.beginB(), selected.endB() + 1)) {
          break;
        }

        Hunk.shift(selected, +1);

        if (preference.isBetter(best, selected, next, last)) {
          best = Hunk.copy(selected);
        }
      }

      // Stop unless the hunk now touches the previous one
      if (last == null ||
          selected.endA() + 1 != lastBeginA ||
          selected.endB() + 1 != lastBeginB) {
        break;
      }

      // The hunk reached the previous one.
      // Check if they still prefer to combine them...
      Hunk overlap = new Hunk(
        last.tag(),
        selected.beginA(),
        last.endA(),
        selected.beginB(),
        last.endB()
      );

      if (!preference.isBetter(hunk, overlap, next, last)) {
        break;
      }

      // Combine and try again
      out.remove(out.size() - 1);
      hunk = overlap;
    }

    // Add deduced hunk
    if (best == hunk || Hunk.sameRange(best, hunk)) {
      out.add(hunk);
    } else {
      out.add(best);
    }
  }


  private List trimCommonEnds(List<Hunk> list) throws OperationCancelledException {
    List result = new ArrayList();

    for (Hunk match : list) {
      int startA = match.beginA();
      int startB = match.beginB();
      int endA = match.endA();
      int endB = match.endB();

      // Trim common prefix
      while (startA <= endA && startB <= endB) {
        canceller.checkCancelled();

        // Only trim matching lines
        if (!sequence.equalAcross(startA, startB)) {
          break;
        }

        startA++;
        startB++;

        canceller.checkCancelled();
      }

      // Trim common suffix
      while (startA <= endA && startB <= endB) {
        canceller.checkCancelled();

        // Only trim matching lines
        if (!sequence.equalAcross(endA, endB)) {
          break;
        }

        endA--;
        endB--;

        canceller.checkCancelled();
      }

      if (startA > endA && startB > endB) {
        continue;
      }

      if (startA == match.beginA() &&
          endA == match.endA() &&
          startB == match.beginB() &&
          endB == match.endB()) {
        result.add(match);
        continue;
      }

      result.add(new Hunk(
        match.tag(),
        startA,
        endA,
        startB,
        endB
      ));
    }

    return result;
  }
}
