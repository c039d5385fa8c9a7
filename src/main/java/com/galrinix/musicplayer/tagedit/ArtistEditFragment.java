package com.galrinix.musicplayer.tagedit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.playback.Player;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Edit screen for the artist of the files in player.tagEditPaths, prefilled from the first file's
 * tags.
 */
public class ArtistEditFragment extends Fragment {

    EditText editArtist;
    Button okButton;
    Button cancelButton;

    Player player = Player.getInstance();

    private String originalTitle;
    private String originalArtist;
    private String originalAlbum;
    private String newArtist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_edit_artist_info, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {

        editArtist = (EditText) view.findViewById(R.id.editTextArtist);

        okButton = (Button) view.findViewById(R.id.btnOk);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                newArtist = String.valueOf(editArtist.getText());

                // Only a changed artist, or a null original left when the file has no tag, writes
                // the tags and closes the activity. Otherwise OK does nothing and Cancel is the
                // way out. Title and album go back as they were read.
                if (originalArtist == null || !originalArtist.equals(newArtist)) {
                    MusicUtils.writeArtistTags(getActivity(), player.tagEditPaths, originalTitle, originalAlbum, newArtist);
                    player.writingTags = true;
                    getActivity().finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        try {

            // player.tagEditPaths needs at least one path, and only the first file's tags are read.
            AudioFile f = AudioFileIO.read(new File(player.tagEditPaths.get(0)));
            Tag tag = f.getTag();
            if (tag == null) {
                // With no tag, the original fields stay null and the artist field stays empty.
                return;
            } else {
                originalTitle = tag.getFirst(FieldKey.TITLE);
                originalAlbum = tag.getFirst(FieldKey.ALBUM);
                originalArtist = tag.getFirst(FieldKey.ARTIST);
            }

        } catch (IOException | InvalidAudioFrameException | TagException | ReadOnlyFileException | CannotReadException e) {
            // On a read failure "unknown" fills the field, so leaving it as it is counts as
            // unchanged.
            originalTitle = "Unknown";
            originalArtist = "unknown";
            originalAlbum = "unknown";
        }

        editArtist.setText(originalArtist);
    }

}
