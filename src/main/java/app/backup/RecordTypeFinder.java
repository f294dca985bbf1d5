/*
 * Maps a wire number to its RecordType constant through RecordType.valueOf.
 */
package app.backup;

final class RecordTypeFinder implements EnumLookup.ValueMap<ProtoModel.Record.RecordType> {

    @Override
    public ProtoModel.Record.RecordType findValueByNumber(final int number) {
        return ProtoModel.Record.RecordType.valueOf(number);
    }

}
